/*
 * Application base class that initializes libraries when the process starts and holds the one
 * BLEDeviceSearcher. It is abstract, so a concrete subclass providing sendAnalyticsLog must be the
 * declared application. It also offers a shared offline check that shows a retry dialog.
 */
package com.beldanix.app.swtch.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import androidx.annotation.NonNull;

import com.baidu.mobstat.StatService;
import com.blankj.utilcode.util.Utils;
import com.blankj.utilcode.util.CrashUtils;
import com.beldanix.app.swtch.R;
import com.beldanix.app.swtch.bluetooth.BLEDeviceSearcher;
import com.beldanix.app.swtch.utils.ProgressDialogUtil2;
import com.tencent.mmkv.MMKV;

import net.danlew.android.joda.JodaTimeAndroid;

public abstract class PigeonApp extends Application {
    private BLEDeviceSearcher mSearcher;

    /**
     * Static reference set in onCreate; it is null before then.
     */
    public static PigeonApp mApp;

    /**
     * Throws ClassCastException if the application object is not a PigeonApp.
     */
    public static @NonNull PigeonApp getInstance(@NonNull Context context) {
        return (PigeonApp) context.getApplicationContext();
    }

    /**
     * Non-null only after onCreate has run.
     */
    public @NonNull BLEDeviceSearcher getDeviceSearcher() {
        return mSearcher;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Utils.init(this);
        CrashUtils.init();
        MMKV.initialize(this);
        JodaTimeAndroid.init(this);

        mApp = this;
        mSearcher = BLEDeviceSearcher.createFrom(this);
        Log.i("PIGEON-SWITCH-CN", "start baidu setAuthorizedState");
        // Both Baidu StatService calls pass false, turning off authorized state and device MAC
        // collection.
        StatService.setAuthorizedState(this, false);
        Log.i("PIGEON-SWITCH-CN", "start baidu enableDeviceMac");
        StatService.enableDeviceMac(this, false);
    }

    /**
     * No-op by default; subclasses may override.
     */
    public void startAnalytics(Activity activity) {}
    public abstract void sendAnalyticsLog(Activity activity, String memo);

    /**
     * Returns true when offline and the dialog is shown, so the caller should stop; Retry runs
     * handler and Back finishes the activity. Returns false when connected.
     */
    public boolean retryOnNetworkError(DialogInterface.OnClickListener handler, Activity activity) {
        Log.d("AUTH", "retryOnNetworkError");
        ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        // Null when there is no active network, which counts as offline.
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isAvailable() &&
                activeNetwork.isConnectedOrConnecting();
        // get Network Status
        if (isConnected == false) {
            final AlertDialog.Builder builder = ProgressDialogUtil2.makeAlertDialog(activity,
                    getString(R.string.connecting_network_failed),
                    getString(R.string.retry_connecting_network_message));
            builder.setPositiveButton(getString(R.string.back), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    activity.finish();
                }
            });
            builder.setNegativeButton(getString(R.string.retry), handler);
            builder.show();
            return true;
        } else {
            return false;
        }
    }
}
