package com.beldanix.app.swtch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.startup.InitializationProvider;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

/** Moves through the app's screens as a user does: the screen an activity opened comes next. */
public final class Screens {
    private Screens() {}

    /** Starts android.joda's time zones, as the manifest's startup provider does on a device. */
    public static void startJoda() {
        Robolectric.setupContentProvider(InitializationProvider.class, "com.beldanix.app.swtch.cn.androidx-startup");
    }

    /** The screen that {@code from} started last, created and resumed; it must be {@code expected}. */
    public static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started from " + from.getClass().getSimpleName(), intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** Runs the main looper until the condition holds: server answers arrive there. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not met in time");
            }
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Makes Retrofit answer on the main looper, as on a device. Retrofit 2.9 picks its Android
     * platform (main-thread callbacks) only when java.vm.name is "Dalvik"; on the JVM it calls
     * back on OkHttp's threads, where a view update throws CalledFromWrongThreadException. Call
     * before the first API call of a test; the property is set only while Retrofit's platform
     * class initializes (OkHttp's own platform choice is left alone).
     */
    public static void retrofitOnMainLooper() {
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform");
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        } finally {
            System.setProperty("java.vm.name", vm);
        }
    }
}
