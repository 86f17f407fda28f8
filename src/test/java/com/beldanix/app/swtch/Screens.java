package com.beldanix.app.swtch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.startup.InitializationProvider;

import com.beldanix.app.swtch.data.net.APIManager;
import com.beldanix.app.swtch.data.net.model.BaseResponse;
import com.beldanix.app.swtch.data.net.model.LoginRequest;
import com.beldanix.app.swtch.utils.SharedPrefUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

import stubs.api.ApiServer;

/**
 * Moves through the app's screens as a user does: the screen an activity opened comes next. Also
 * seeds what the tests start from (a signed-in user, server data) through the app's own APIManager.
 */
public final class Screens {
    private Screens() {}

    /** Starts android.joda's time zones, as the manifest's startup provider does on a device. */
    public static void startJoda() {
        Robolectric.setupContentProvider(InitializationProvider.class, "com.beldanix.app.swtch.cn.androidx-startup");
    }

    /** The first start's tutorial and terms are behind (jobs 2-3). */
    public static void firstStartDone() {
        RuntimeEnvironment.getApplication().getSharedPreferences("pigeon_app", Context.MODE_PRIVATE).edit()
                .putBoolean("is_tutorial_shown", true).putBoolean("is_agreed", true).commit();
    }

    /** Joda started, the first start behind, and an account on the stand-in signed in through the app's APIManager. */
    public static void signIn(ApiServer server, String phone, String password) {
        startJoda();
        firstStartDone();
        server.addAccount(phone, password);
        LoginRequest login = new LoginRequest();
        login.loginId = phone;
        login.password = password;
        call((api, cb) -> api.login(login, cb));
        waitUntil(SharedPrefUtil::isLoggedIn);
    }

    /**
     * One request through the app's own APIManager, waited for on the main looper; the answer's
     * data (null when the answer has no body). An error answer fails the test.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static <T> T call(BiConsumer<APIManager, APIManager.ApiCallback> request) {
        Object[] answer = new Object[1];
        boolean[] done = {false};
        request.accept(new APIManager(RuntimeEnvironment.getApplication()), new APIManager.ApiCallback() {
            @Override
            public void onError(String code, String message) {
                answer[0] = new AssertionError("API call failed: " + code + " " + message);
                done[0] = true;
            }

            @Override
            public void onSucceed(BaseResponse body) {
                answer[0] = body == null ? null : body.data;
                done[0] = true;
            }
        });
        waitUntil(() -> done[0]);
        if (answer[0] instanceof AssertionError) throw (AssertionError) answer[0];
        return (T) answer[0];
    }

    /** Waits until {@code from} has started a screen, which must be {@code expected} (not built here). */
    public static void opens(Activity from, Class<?> expected) {
        waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        assertEquals(expected.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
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
        long end = System.currentTimeMillis() + 60000;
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

    /** The text of the latest toast: Toast.makeText's, or the message view of utilcodex's ToastUtils. */
    public static String toastText() {
        android.widget.Toast toast = org.robolectric.shadows.ShadowToast.getLatestToast();
        android.view.View view = toast == null ? null : toast.getView();
        android.widget.TextView message = view == null ? null : view.findViewById(android.R.id.message);
        return message != null ? message.getText().toString() : org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
    }
}
