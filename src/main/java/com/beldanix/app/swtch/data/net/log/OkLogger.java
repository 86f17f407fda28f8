/*
 * Thin static wrapper over android.util.Log that drops every call while isLogEnable is false. The
 * one-argument overloads log under the shared tag, which is "OkGo" unless debug(String, boolean)
 * replaced it.
 */
package com.beldanix.app.swtch.data.net.log;

import android.util.Log;

public class OkLogger {

    private static String tag = "OkGo";

    private static boolean isLogEnable = true;

    public static void debug(boolean debug) {
        isLogEnable = debug;
    }


    /**
     * Because tag is static, this changes the tag for all later one-argument calls everywhere.
     */
    public static void debug(String t, boolean debug) {
        tag = t;
        isLogEnable = debug;
    }

    public static void e(String msg) {
        e(tag, msg);
    }

    public static void e(String tag, String msg) {
        if (isLogEnable) Log.e(tag, msg);
    }

    public static void i(String msg) {
        i(tag, msg);
    }

    public static void i(String tag, String msg) {
        if (isLogEnable) Log.i(tag, msg);
    }

    /**
     * Prints to standard error, not through Log, and ignores a null throwable.
     */
    public static void printStackTrace(Throwable tr) {
        if (isLogEnable && tr != null) tr.printStackTrace();
    }

    public static void v(String msg) {
        v(tag, msg);
    }

    public static void v(String tag, String msg) {
        if (isLogEnable) Log.v(tag, msg);
    }

    public static void w(String msg) {
        w(tag, msg);
    }

    public static void w(String tag, String msg) {
        if (isLogEnable) Log.w(tag, msg);
    }

    public static void d(String msg) {
        d(tag, msg);
    }

    public static void d(String tag, String msg) {
        if (isLogEnable) Log.d(tag, msg);
    }
}
