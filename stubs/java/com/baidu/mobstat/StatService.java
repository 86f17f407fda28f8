// Plain stand-in for Baidu Mobile Stats (analytics, not served by a registry): the members the
// app calls, each writing what it was told to the log.
package com.baidu.mobstat;

import android.content.Context;
import android.util.Log;

public class StatService {
    private static final String TAG = "StatService";

    public static void start(Context context) {
        Log.i(TAG, "start");
    }

    public static void onPageStart(Context context, String pageName) {
        Log.i(TAG, "onPageStart " + pageName);
    }

    public static void onPageEnd(Context context, String pageName) {
        Log.i(TAG, "onPageEnd " + pageName);
    }

    public static void setAuthorizedState(Context context, boolean authorized) {
        Log.i(TAG, "setAuthorizedState " + authorized);
    }

    public static void enableDeviceMac(Context context, boolean enabled) {
        Log.i(TAG, "enableDeviceMac " + enabled);
    }
}
