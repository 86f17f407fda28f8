/*
 * Shows a five-second Snackbar pinned to the top of an activity, just below the status bar. Its
 * own styling is stripped, so only the inflated title-and-tip layout is seen, and
 * getStatusBarHeight supplies the offset.
 */
package com.beldanix.app.swtch.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;
import com.beldanix.app.swtch.R;

public class SnackBarUtil {

    public static int getStatusBarHeight(Context context) {
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");

        // A zero identifier means the platform dimen is absent, so 24 is returned instead.
        if (resourceId > 0) {
            return context.getResources().getDimensionPixelSize(resourceId);
        }

        return 24;
    }

    public static void show(Activity activity, String title, String tips) {
        try {
            Snackbar snackBar = Snackbar.make(activity.getWindow().getDecorView().findViewById(android.R.id.content), "", 5000);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                snackBar.getView().setElevation(0);
            }

            // A transparent background, zero padding and, on Lollipop and later, zero elevation
            // leave only the custom layout visible.
            snackBar.getView().setBackgroundColor(Color.TRANSPARENT);
            snackBar.getView().setPadding(0, 0, 0, 0);

            Snackbar.SnackbarLayout snackBarView = (Snackbar.SnackbarLayout) snackBar.getView();
            // This cast relies on the snackbar's parent supplying FrameLayout params; any failure
            // falls to the catch below, which only prints the trace.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) snackBarView.getLayoutParams();
            params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
            params.topMargin = getStatusBarHeight(activity);
            snackBarView.setLayoutParams(params);

            View customSnackView = LayoutInflater.from(activity).inflate(R.layout.snack_bar_layout, null);
            ((TextView) customSnackView.findViewById(R.id.snacl_bar_title)).setText(title);
            ((TextView) customSnackView.findViewById(R.id.snacl_bar_tip)).setText(tips);

            snackBarView.addView(customSnackView);

            snackBar.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
