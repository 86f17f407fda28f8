/*
 * Reads device and app information from Android system services. TelephonyUtils and the string
 * getters turn a null result from the platform into an empty string, so callers need no null
 * checks. TaskUtils scans the running-task list for tasks whose root activity belongs to a
 * package. The version getters read this app's PackageInfo and fall back to 0 or an empty string.
 */
package app.util;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

public class DeviceUtils {
    public static class TelephonyUtils {
        /**
         * The Context overloads fetch the TelephonyManager and delegate to the TelephonyManager
         * overloads below, which map null to "".
         */
        public static String getDeviceId(Context context) {
            return getDeviceId((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        }

        public static String getLine1Number(Context context) {
            return getLine1Number((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        }

        public static String getSimOperatorName(Context context) {
            return getSimOperatorName((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        }

        public static String getDeviceId(TelephonyManager telephonyManager) {
            String result = telephonyManager.getDeviceId();
            return result == null ? "" : result;
        }

        public static String getLine1Number(TelephonyManager telephonyManager) {
            String result = telephonyManager.getLine1Number();
            return result == null ? "" : result;
        }

        public static String getSimOperatorName(TelephonyManager telephonyManager) {
            String result = telephonyManager.getSimOperatorName();
            return result == null ? "" : result;
        }
    }

    public static class TaskUtils {

        /**
         * Returns the first task, in the order getRunningTasks gives them, whose root activity
         * class name contains the component's package name, or null if none does. The check is a
         * substring match, so package "com.ex" also matches a root activity in "com.example". At
         * most 100 tasks are scanned.
         */
        public static ActivityManager.RunningTaskInfo findTaskForPackage(Context context, ComponentName component) {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(100);
            if (taskInfo == null) {
                return null;
            } else {
                for (int i = 0; i < taskInfo.size(); i++) {
                    ActivityManager.RunningTaskInfo task = taskInfo.get(i);
                    String rootActivity = task.baseActivity.getClassName().toString();
                    String topActivity = task.topActivity.getClassName().toString();
                    if (rootActivity.contains(component.getPackageName())) {
                        return task;
                    }
                }
            }
            return null;
        }

        /**
         * Collects every task that matches the same substring rule as findTaskForPackage, but from
         * at most 15 running tasks. The result is an empty list when none match.
         */
        public static ArrayList<ActivityManager.RunningTaskInfo> getTasksForPackage(Context context, ComponentName component) {
            ArrayList<ActivityManager.RunningTaskInfo> foundTasks = new ArrayList<ActivityManager.RunningTaskInfo>();
            ActivityManager activityManager = (ActivityManager) context.getSystemService( Context.ACTIVITY_SERVICE );
            List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(15);

            for (ActivityManager.RunningTaskInfo task : taskInfo) {
                String rootActivity = task.baseActivity.getClassName().toString();
                String topActivity = task.topActivity.getClassName().toString();
                if (rootActivity.contains(component.getPackageName())) {
                    foundTasks.add(task);
                }
            }

            // The platform list is cleared after use, while the returned ArrayList is separate and
            // keeps the matches.
            if (taskInfo != null)
                taskInfo.clear();

            return foundTasks;
        }
    }

    public static String getAndroidId(Context context) {
        String result = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return result == null ? "" : result;
    }

    /**
     * Returns 0 when the package manager cannot find this app's own package.
     */
    public static int getVersionCode(Context context) {
        int result = 0;

        try {
            result = context.getPackageManager()
                            .getPackageInfo(context.getPackageName(), 0)
                            .versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            result = 0;
        }

        return result;
    }

    /**
     * Returns "" when the package is not found, and otherwise the versionName from PackageInfo as
     * it is.
     */
    public static String getVersionName(Context context) {
        String result = "";

        try {
            result = context.getPackageManager()
                            .getPackageInfo(context.getPackageName(), 0)
                            .versionName;
        } catch (PackageManager.NameNotFoundException e) {
            result = "";
        }

        return result;
    }

    public static boolean isScreenOn(Context context, String tag) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager.isScreenOn();
    }
}
