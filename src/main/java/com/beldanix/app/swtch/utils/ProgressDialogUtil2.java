/*
 * Factory helpers for an AlertDialog builder, a ProgressDialog and a long Toast, plus a static
 * Handler slot. Each factory configures and returns its object without showing it, so the caller
 * must call show().
 */
package com.beldanix.app.swtch.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

public class ProgressDialogUtil2 {

    /**
     * Static and shared by all callers. Only setHandler assigns it, so it stays null until that is
     * called.
     */
    private static Handler mHandler;




    public static Handler getHandler() {
        return mHandler;
    }

    public static void setHandler(Handler handler) {
        ProgressDialogUtil2.mHandler = handler;
    }


    public static AlertDialog.Builder makeAlertDialog(
            Context context,
            String title,
            String message
    ) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        // Not cancelable, so the back key and outside taps do not close it. The caller must add a
        // button or dismiss it in code.
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setTitle(title);
        if (message != null) {
            alertDialogBuilder.setMessage(message);
        }

        return alertDialogBuilder;
    }

    public static ProgressDialog makeProgressDialog(
            Context context,
            String title,
            String message,
            boolean indeterminate
    ) {
        ProgressDialog pd = new ProgressDialog(context);
        pd.setTitle(title);
        pd.setMessage(message);
        pd.setIndeterminate(indeterminate);
        pd.setProgressStyle(
                ProgressDialog.STYLE_HORIZONTAL);
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.setCancelable(false);
        return pd;
    }

    public static Toast makeErrToast(
            Context context,
            String errorMsg
    ) {
        return Toast.makeText(context,
                errorMsg
                , Toast.LENGTH_LONG);
    }
}
