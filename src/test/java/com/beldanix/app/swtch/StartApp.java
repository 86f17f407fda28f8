/*
 * Starts the app's launcher screen under Robolectric with native graphics while an ApiServer runs.
 * It then follows each screen the current one starts, building it from that intent, until no
 * screen is started or ten hops have passed. The last screen reached is measured, laid out and
 * drawn at 480 by 800 into a bitmap, which is saved as target/start.png, and its class name is
 * printed. The server is stopped in finally, so a failure still stops it.
 */
package com.beldanix.app.swtch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.beldanix.app.swtch.activity.main.IntroActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import stubs.api.ApiServer;

/**
 * The README's start command (not one of the tests): with the API stand-in up, starts the app from
 * its launcher screen as a user does, follows the screens it opens, writes the one that shows to
 * target/start.png and prints its name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        ApiServer server = ApiServer.start();
        try {
            Screens.startJoda();
            Activity shown = Robolectric.buildActivity(IntroActivity.class).setup().get();
            // Each hop sleeps half a second of real time and then idles the main looper, so
            // answers posted there can lead the screen to start another one. The loop ends at 10
            // hops.
            for (int i = 0; i < 10; i++) {
                Thread.sleep(500);
                org.robolectric.shadows.ShadowLooper.idleMainLooper();
                Intent next = shadowOf(shown).getNextStartedActivity();
                if (next == null) {
                    break;
                }
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                shown = Robolectric.buildActivity(type, next).setup().get();
            }
            // Measuring with EXACTLY specs and laying out at the same bounds gives the whole
            // window a fixed 480 by 800 size, matching the bitmap it is drawn into.
            View root = shown.getWindow().getDecorView().getRootView();
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The target directory must already exist, because FileOutputStream does not create
            // parent directories.
            try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen shown: " + shown.getClass().getName() + " (target/start.png)");
        } finally {
            server.stop();
        }
    }
}
