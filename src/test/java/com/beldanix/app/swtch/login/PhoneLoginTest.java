/*
 * Drives login from Intro through the chooser and the phone login screen against a stub API
 * server, checking preferences, toasts, dialogs and the next started activity. setUp starts the
 * server, prepares the screen helpers and seeds one account, and tearDown stops the server. The
 * helpers chain: loginSelect opens the chooser and waits until its update check is answered,
 * openLogin clicks through to the phone screen, type fills both fields and submits, and logIn
 * waits until the login screen finishes. Later tests expire tokens on the server to see whether a
 * call is retried with a refreshed token or the user is signed out.
 */
package com.beldanix.app.swtch.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.beldanix.app.swtch.R;
import com.beldanix.app.swtch.Screens;
import com.beldanix.app.swtch.activity.login.LoginSelectActivity;
import com.beldanix.app.swtch.activity.login.PhoneNumberLoginActivity;
import com.beldanix.app.swtch.activity.login.RegisterUserProfileActivity;
import com.beldanix.app.swtch.activity.main.IntroActivity;
import com.beldanix.app.swtch.data.net.HttpMsg;
import com.beldanix.app.swtch.utils.SharedPrefUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import stubs.api.ApiServer;

/** Jobs 4, 5 and 61: the login chooser's update check, phone login and the session refresh. */
@RunWith(RobolectricTestRunner.class)
public class PhoneLoginTest {
    /**
     * The seeded account's credentials; any login with these two values succeeds.
     */
    private static final String PHONE = "13800000001", PASSWORD = "secret12";
    private ApiServer server;

    @Before
    public void setUp() {
        server = ApiServer.start();
        Screens.startJoda();
        Screens.firstStartDone();
        // Registers PHONE with PASSWORD on the stub server so that logIn can succeed.
        server.addAccount(PHONE, PASSWORD);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Intro (signed out) -> LoginSelect, once its update check has been answered. */
    private LoginSelectActivity loginSelect() {
        // Taking the count before launch makes the wait below require a new answer, not one
        // already logged by an earlier call in the same test.
        long checks = updateChecks();
        LoginSelectActivity select = Screens.next(Robolectric.buildActivity(IntroActivity.class).setup().get(),
                LoginSelectActivity.class);
        Screens.waitUntil(() -> updateChecks() > checks);
        // After the answer, a further 300 ms pass so whatever the app does with it has run before
        // callers inspect the screen.
        long settled = System.currentTimeMillis() + 300;
        Screens.waitUntil(() -> System.currentTimeMillis() > settled);
        return select;
    }

    /** Update-check answers the app has logged so far. */
    private static long updateChecks() {
        // Each successful update check logs one line under this tag starting with a 200 response
        // from the API host, so the count grows by one per answer.
        return ShadowLog.getLogsForTag("ysk-ok").stream()
                .filter(l -> l.msg.startsWith("<-- 200 https://api.clife.cn/")).count();
    }

    private PhoneNumberLoginActivity openLogin() {
        LoginSelectActivity select = loginSelect();
        select.findViewById(R.id.btn_login).performClick();
        return Screens.next(select, PhoneNumberLoginActivity.class);
    }

    private static void type(PhoneNumberLoginActivity login, String phone, String password) {
        ((EditText) login.findViewById(R.id.edit_id)).setText(phone);
        ((EditText) login.findViewById(R.id.edit_pw)).setText(password);
        // Submits whatever text is set, so empty fields reach the screen's own checks.
        login.findViewById(R.id.btn_login).performClick();
    }

    private PhoneNumberLoginActivity logIn() {
        PhoneNumberLoginActivity login = openLogin();
        type(login, PHONE, PASSWORD);
        // The login screen finishes only after a successful login, so this wait marks the login as
        // complete.
        Screens.waitUntil(login::isFinishing);
        return login;
    }

    @Test
    public void registeredPhoneAndPasswordLogIn() {
        PhoneNumberLoginActivity login = logIn();
        assertTrue(SharedPrefUtil.isLoggedIn());
        // After login, Intro is the next started activity.
        IntroActivity intro = Screens.next(login, IntroActivity.class);
        // the seeded account has no profile yet: Intro goes on to the first profile
        Screens.opens(intro, RegisterUserProfileActivity.class);
    }

    @Test
    public void emptyFieldsAndAWrongPasswordAreRefused() {
        PhoneNumberLoginActivity login = openLogin();
        // Each empty field gets its own toast, the phone number first and then the password.
        type(login, "", PASSWORD);
        assertEquals(login.getString(R.string.enter_login_phone_number), Screens.toastText());
        type(login, PHONE, "");
        assertEquals(login.getString(R.string.pw_input), Screens.toastText());
        type(login, PHONE, "wrong");
        // A wrong password is refused by the server, and the toast carries the text HttpMsg maps
        // for that code; the reply comes asynchronously, so the test waits for it.
        String wrong = HttpMsg.getMsg(200010211);
        Screens.waitUntil(() -> wrong.equals(Screens.toastText()));
        assertFalse(login.isFinishing());
        assertFalse(SharedPrefUtil.isLoggedIn());
    }

    @Test
    public void firstBackOnTheChooserOnlyWarns() {
        // The chooser is built directly, without passing through Intro.
        LoginSelectActivity select = Robolectric.buildActivity(LoginSelectActivity.class).setup().get();
        // A down and an up event together make one back press; the first press only shows a toast
        // and leaves the chooser open.
        select.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        select.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(select.isFinishing());
        assertEquals(select.getString(R.string.back_key_event), Screens.toastText());
    }

    @Test
    public void updateCheckOffersANewerVersion() {
        // With no newer version on the server, no dialog has been shown.
        loginSelect();
        assertNull(ShadowDialog.getLatestDialog());

        // Version code 28 is above the installed 27 from the other test, and update type 1 yields
        // an optional dialog, while type 2 further down yields a forced one.
        server.setLatestVersion(28, "2.0.8", 1, "https://app.example/app-2.0.8.apk", "Faster sync");
        loginSelect();
        Dialog optional = ShadowDialog.getLatestDialog();
        assertTrue(optional.isShowing());
        // The title ends with the version name, and the notes appear in the content view.
        assertEquals("发现新版本2.0.8", ((TextView) optional.findViewById(R.id.tx_title)).getText().toString());
        assertEquals("Faster sync", ((TextView) optional.findViewById(R.id.content)).getText().toString());
        assertEquals(View.VISIBLE, optional.findViewById(R.id.btn_esc).getVisibility());
        // Esc closes the dialog and marks this version as skipped.
        optional.findViewById(R.id.btn_esc).performClick();
        assertFalse(optional.isShowing());

        loginSelect(); // the skipped version is not offered again
        // assertSame proves no new dialog was created, since the latest one is still the dismissed
        // dialog.
        assertSame(optional, ShadowDialog.getLatestDialog());

        server.setLatestVersion(28, "2.0.8", 2, "https://app.example/app-2.0.8.apk", "Required");
        LoginSelectActivity select = loginSelect(); // a forced update ignores the skip and has no Esc
        Dialog forced = ShadowDialog.getLatestDialog();
        assertTrue(forced.isShowing());
        assertEquals(View.GONE, forced.findViewById(R.id.btn_esc).getVisibility());
        // OK starts an ACTION_VIEW intent for the download link, and the forced dialog stays
        // showing afterwards.
        forced.findViewById(R.id.btn_ok).performClick();
        Intent download = shadowOf(select).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("https://app.example/app-2.0.8.apk", download.getDataString());
        assertTrue(forced.isShowing());
    }

    @Test
    public void expiredSessionIsRefreshedAndTheCallSentAgain() {
        PhoneNumberLoginActivity login = logIn();
        // Kept to compare with the token stored after the refresh.
        String token = SharedPrefUtil.getAccessToken().getToken();
        // Once the server expires access tokens, the next authenticated call fails, and the app
        // has to refresh the token and send the call again.
        server.expireAccessTokens();
        IntroActivity intro = Screens.next(login, IntroActivity.class);
        Screens.opens(intro, RegisterUserProfileActivity.class);
        // Reaching the profile screen shows that the retried call succeeded, and the stored token
        // has changed.
        assertNotEquals(token, SharedPrefUtil.getAccessToken().getToken());
    }

    @Test
    public void refusedRefreshSignsOutToLoginSelect() {
        PhoneNumberLoginActivity login = logIn();
        server.expireAccessTokens();
        // With both tokens expired the refresh is refused, so the app clears the session, opens
        // the chooser and finishes Intro.
        server.expireRefreshTokens();
        IntroActivity intro = Screens.next(login, IntroActivity.class);
        Screens.opens(intro, LoginSelectActivity.class);
        assertFalse(SharedPrefUtil.isLoggedIn());
        assertTrue(intro.isFinishing());
    }
}
