/*
 * Builds one image from two views and offers it through the system share sheet. share captures
 * each view through its drawing cache and draws the chart above the info image on a new bitmap. It
 * saves that bitmap as a PNG in the shared_files folder, gets a content URI from FileProvider and
 * starts an ACTION_SEND chooser.
 */
package com.beldanix.app.swtch.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public class CaptureShareUtil {

    /**
     * Turns the view's drawing cache on only long enough to build a bitmap from it, then turns it
     * off again.
     */
    private static Bitmap getViewCapture(View view) {
        view.setDrawingCacheEnabled(true);
        Bitmap cachedBitmap = view.getDrawingCache();
        Bitmap bitmap = Bitmap.createBitmap(cachedBitmap);
        view.setDrawingCacheEnabled(false);
        return bitmap;
    }

    public static void share(
            Activity act,
            View infoView, View chartView) {
        Bitmap chartBitmap = getViewCapture(chartView);
        Bitmap infoBitmap = getViewCapture(infoView);

        // chart image on top, info image stacked below it
        Bitmap allView = Bitmap.createBitmap(chartBitmap.getWidth(),
                chartBitmap.getHeight() + infoBitmap.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(allView);
        canvas.drawBitmap(chartBitmap, 0, 0, null);
        // The info image starts at the chart's height, so under a 600-pixel-tall chart it is drawn
        // from y = 600. The canvas width comes from the chart alone, so any part of a wider info
        // view falls outside it.
        canvas.drawBitmap(infoBitmap, 0, chartBitmap.getHeight(), null);


        File sharedDir = new File(act.getFilesDir(), "shared_files");
        if (!sharedDir.exists()) {
            sharedDir.mkdir();
        }
        // This is the same folder as sharedDir. A random UUID name makes every share a new file,
        // and nothing in this class removes older ones.
        String filepath =
                act.getFilesDir() + "/shared_files/" +
                        UUID.randomUUID().toString() +
                        ".png";
        File shareFile = new File(filepath);
        writeBitmapToFile(allView, shareFile);
        // The authority string must match the FileProvider declared in the app manifest, or
        // getUriForFile throws.
        Uri imageSharedUri = FileProvider.getUriForFile(
                act,
                "com.beldanix.app.swtch.cn.fileprovider",
                shareFile);
        Log.i("SHARE","shared URI: " + shareFile.getAbsolutePath());

        try {
            final Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_STREAM, imageSharedUri);
            act.startActivity(Intent.createChooser(intent, "分享到"));
        } catch (Exception e) {
            Log.d("SHARE","Error");
        }
    }

    /**
     * Writes the bitmap as a PNG and replaces any existing file. Errors are logged and not passed
     * back to share().
     */
    private static void writeBitmapToFile(Bitmap bitmap, File file) {
        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream(file, false);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            fOut.flush();
        } catch (Exception e) {
            Log.i("SHARE","file save failed");
            e.printStackTrace();
        } finally {
            if (fOut != null) {
                try {
                    fOut.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
