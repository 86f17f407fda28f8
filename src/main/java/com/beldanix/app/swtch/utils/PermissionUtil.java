/*
 * Wraps Android runtime permission checks and requests for an Activity or a Fragment and maps the
 * outcomes onto the three-value Result. checkSelfPermissions reports the current state, and
 * requestPermissions starts the system prompt. The answer arrives in the platform callback, whose
 * grant array processResult converts. openSettingsIntent sends the user to the app's settings page
 * to change permissions there.
 */
package com.beldanix.app.swtch.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

/**
 * 所有权限处理相关的方法和一些固定的权限常量
 */
public abstract class PermissionUtil {

    /**
     * The private constructor and the abstract modifier keep the class from being instantiated or
     * subclassed elsewhere.
     */
    private PermissionUtil() { }

    /**
     * 权限检查结果
     */
    public enum Result {
        /**
         * 允许
         */
        GRANTED,
        /**
         * 拒绝
         */
        REFUSED,
        /**
         * 未确定
         */
        NOT_DETERMINED
    }

    /*
     * 可以用于注册的权限组
     */
    /**
     * 摄像机相关权限
     *  android.permission.CAMERA
     */
    public static final String[] PERMISSION_CAMERA = {
            Manifest.permission.CAMERA
    };
    /**
     * 图库相关权限
     *  android.permission.READ_EXTERNAL_STORAGE
     */
    public static final String[] PERMISSION_LIBRARY = {
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    /**
     * 地理位置相关权限
     *  android.permission.ACCESS_FINE_LOCATION
     */
    public static final String[] PERMISSION_LOCATION = {
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    /**
     * 蓝牙相关权限
     *  android.permission.ACCESS_FINE_LOCATION
     *  android.permission.BLUETOOTH
     *  android.permission.BLUETOOTH_ADMIN
     */
    public static final String[] PERMISSION_BLE = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN
    };


    /*
     * 以下方法是权限处理需要使用的方法
     */

    /**
     * 需要对应传进去的所有权限检查，只有都允许了才算是允许
     * @param activity 发起检查的Activity
     * @param permissions 检查的权限
     * @return 权限检查结果，其中REFUSED（拒绝）表示第二次授权请求
     */
    public static Result checkSelfPermissions(@NonNull Activity activity,
                                              @NonNull String[] permissions) {
        // Starts at GRANTED and changes for each denied permission. A permission with a rationale
        // to show sets REFUSED, which later permissions cannot undo; one without sets
        // NOT_DETERMINED unless REFUSED is already set. For example, CAMERA denied without
        // rationale and LOCATION denied with rationale give REFUSED in either order, and an empty
        // array gives GRANTED.
        Result ret = Result.GRANTED;
        for (String one : permissions) {
            if (PackageManager.PERMISSION_GRANTED !=
                    ContextCompat.checkSelfPermission(activity, one)) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, one)) {
                    ret = Result.REFUSED;
                } else if (ret != Result.REFUSED) {
                    ret = Result.NOT_DETERMINED;
                }
            }
        }
        return ret;
    }

    /**
     * 需要对应传进去的所有权限检查，只有都允许了才算是允许
     * @param fragment 发起检查的Fragment
     * @param permissions 检查的权限
     * @return 权限检查结果，其中REFUSED（拒绝）表示第二次授权请求
     */
    public static Result checkSelfPermissions(@NonNull Fragment fragment,
                                              @NonNull String[] permissions) {
        Result ret = Result.GRANTED;
        for (String one : permissions) {
            // A null context, as for a fragment not attached to an activity, skips the check, so
            // that permission counts as granted.
            Context context = fragment.getContext();
            if (context != null &&
                    PackageManager.PERMISSION_GRANTED !=
                            ContextCompat.checkSelfPermission(context, one)) {
                if (fragment.shouldShowRequestPermissionRationale(one)) {
                    ret = Result.REFUSED;
                } else if (ret != Result.REFUSED) {
                    ret = Result.NOT_DETERMINED;
                }
            }
        }
        return ret;
    }

    /**
     * 进行权限请求，在回调中用户选择同意会有processResult获得权限授权结果，然后对应权限进行下一步操作
     * @param activity 发起请求的Activity
     * @param permissions 请求的权限
     * @param requestCode 请求码
     */
    public static void requestPermissions(@NonNull Activity activity,
                                          @NonNull String[] permissions,
                                          int requestCode) {
        // The answer arrives in the activity's onRequestPermissionsResult with this requestCode.
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    /**
     * 进行权限请求，在回调中用户选择同意会有processResult获得权限授权结果
     * @param fragment 发起请求的Fragment
     * @param permissions 请求的权限
     * @param requestCode 请求码
     */
    public static void requestPermissions(@NonNull Fragment fragment,
                                          @NonNull String[] permissions,
                                          int requestCode) {
        // The platform delivers the answer to this fragment's onRequestPermissionsResult rather
        // than the activity's.
        fragment.requestPermissions(permissions, requestCode);

    }

    /**
     * 在权限授权请求回调中调用，获得授权结果
     * @param grantResults 授权结果
     * @return 权限检查结果，其中REFUSED（拒绝）表示第二次授权请求
     */
    public static Result processResult(
            @NonNull int[] grantResults) {
        // A null or empty array gives NOT_DETERMINED. Otherwise any entry other than
        // PERMISSION_GRANTED makes the result REFUSED, so {GRANTED, DENIED} gives REFUSED.
        if (null != grantResults) {
            if (grantResults.length > 0) {
                Result ret = Result.GRANTED;
                for (int one : grantResults) {
                    if (one != PackageManager.PERMISSION_GRANTED) {
                        ret = Result.REFUSED;
                    }
                }
                return ret;
            }
        }
        return Result.NOT_DETERMINED;
    }

    /**
     * 创建后可用于startActivityForResult，使用户进入设置界面手动修改权限设置
     * @param context 上下文
     * @return 打开应用详情设置界面的Intent
     */
    public static Intent openSettingsIntent(@NonNull final Context context) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // Builds a "package:" URI for this app, so the settings screen opens on the app's own
        // details page.
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        return intent;
    }
}
