/*
 * Runs sign-up, password reset and each sign-in route under Robolectric: the SMS, phone and e-mail
 * forms, WeChat's answer and the external web login, plus the QR request and the product grid.
 * setUp starts the API server from stubs and marks first start done; tearDown stops the server.
 * Flows are driven with type and tap, and where the next screen opens only after the server
 * answers, nextAfterAnswer polls for it before taking it. Success is judged by the screen that
 * opens and by SharedPrefUtil.isLoggedIn, refusals by the toast shown and by no screen starting.
 */
package com.beldanix.app.swtch.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.beldanix.app.swtch.R;
import com.beldanix.app.swtch.Screens;
import com.beldanix.app.swtch.activity.login.LoginActivity;
import com.beldanix.app.swtch.activity.login.LoginExternalAccountActivity;
import com.beldanix.app.swtch.activity.login.LoginSelectActivity;
import com.beldanix.app.swtch.activity.login.PhoneNumberLoginActivity;
import com.beldanix.app.swtch.activity.login.QrReqActivity;
import com.beldanix.app.swtch.activity.login.ReCommendProductsActivity;
import com.beldanix.app.swtch.activity.login.RegisterUserProfileActivity;
import com.beldanix.app.swtch.activity.login.SignUpActivity;
import com.beldanix.app.swtch.activity.login.SmsPhoneNumberUpdateActivity;
import com.beldanix.app.swtch.activity.main.IntroActivity;
import com.beldanix.app.swtch.cn.wxapi.WXEntryActivity;
import com.beldanix.app.swtch.utils.SharedPrefUtil;
import com.beldanix.app.swtch.utils.Validator;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.api.ApiServer;
import stubs.wechat.WeChat;

/** Jobs 6-13: sign-up and the other sign-ins, against the API stand-in and WeChat's answer. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private ApiServer server;

    @Before
    public void setUp() {
        server = ApiServer.start();
        Screens.startJoda();
        Screens.firstStartDone();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The cast throws ClassCastException if the id belongs to a view that is not an EditText.
     */
    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static void tap(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /**
     * Polling with peek leaves the intent queued, so Screens.next can still take it and check it
     * against the expected class.
     */
    static <T extends Activity> T nextAfterAnswer(Activity from, Class<T> expected) {
        Screens.waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        return Screens.next(from, expected);
    }

    /** The three SMS steps from the phone screen; returns the password step after its submit. */
    SmsPhoneNumberUpdateActivity smsSteps(SmsPhoneNumberUpdateActivity phone, String number, String password) {
        type(phone, R.id.enter_phone_number, number);
        tap(phone, R.id.btn_next);
        // Each step is a new SmsPhoneNumberUpdateActivity started after the server answers: phone,
        // then code, then password.
        SmsPhoneNumberUpdateActivity code = nextAfterAnswer(phone, SmsPhoneNumberUpdateActivity.class);
        // The code is the one the server recorded as sent to this number.
        type(code, R.id.enter_security_code, server.lastSmsCode(number));
        tap(code, R.id.btn_next);
        SmsPhoneNumberUpdateActivity last = nextAfterAnswer(code, SmsPhoneNumberUpdateActivity.class);
        type(last, R.id.enter_password, password);
        type(last, R.id.enter_password_confirm, password);
        tap(last, R.id.btn_submit);
        // Returned so the caller can check which screen the submit opens.
        return last;
    }

    @Test
    public void smsSignUpSignsInAndIntroAsksForTheFirstProfile() {
        LoginSelectActivity select = Robolectric.buildActivity(LoginSelectActivity.class).setup().get();
        tap(select, R.id.btn_sign_up);
        // The sign-up button opens the same SMS flow the reset uses.
        SmsPhoneNumberUpdateActivity last = smsSteps(Screens.next(select, SmsPhoneNumberUpdateActivity.class), "13800001111", "abc123");

        // Intro opens only after the server accepts the new account, and by then the app counts as
        // signed in.
        IntroActivity intro = nextAfterAnswer(last, IntroActivity.class);
        assertTrue(SharedPrefUtil.isLoggedIn());
        // A new account has no profile yet, so intro goes on to the first-profile form.
        Screens.opens(intro, RegisterUserProfileActivity.class);
    }

    @Test
    public void smsPasswordResetReplacesTheOldPassword() {
        server.addAccount("13800002222", "old111");
        PhoneNumberLoginActivity login = Robolectric.buildActivity(PhoneNumberLoginActivity.class).setup().get();
        tap(login, R.id.find_pw);
        // find_pw starts the SMS flow for an existing account.
        SmsPhoneNumberUpdateActivity last = smsSteps(Screens.next(login, SmsPhoneNumberUpdateActivity.class), "13800002222", "new222");
        Screens.opens(last, IntroActivity.class);
        assertEquals("Your password has been reset.", Screens.toastText());
        // A reset does not sign in; the user must log in again.
        assertFalse(SharedPrefUtil.isLoggedIn());

        PhoneNumberLoginActivity again = Robolectric.buildActivity(PhoneNumberLoginActivity.class).setup().get();
        type(again, R.id.edit_id, "13800002222");
        type(again, R.id.edit_pw, "old111");
        tap(again, R.id.btn_login);
        // The old password is refused by the server, whose error comes back as a toast; polling
        // waits for that reply.
        Screens.waitUntil(() -> "用户名或密码错误".equals(Screens.toastText()));
        assertFalse(SharedPrefUtil.isLoggedIn());
        type(again, R.id.edit_pw, "new222");
        tap(again, R.id.btn_login);
        Screens.opens(again, IntroActivity.class);
        assertTrue(SharedPrefUtil.isLoggedIn());
    }

    @Test
    public void aTypeOtherThanSignUpOpensTheResetForm() {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), SmsPhoneNumberUpdateActivity.class).putExtra("type_id", 3);
        SmsPhoneNumberUpdateActivity phone = Robolectric.buildActivity(SmsPhoneNumberUpdateActivity.class, start).setup().get();
        assertEquals(View.VISIBLE, phone.findViewById(R.id.enter_phone_number_layout).getVisibility());
    }

    @Test
    public void weChatAnswerSignsInAndACancelledOneDoesNot() {
        LoginSelectActivity select = Robolectric.buildActivity(LoginSelectActivity.class).setup().get();
        // With no WeChat app present the button stops at a toast.
        tap(select, R.id.btn_login_with_wechat);
        assertEquals("WeChat is not installed.", Screens.toastText());

        SendAuth.Resp cancelled = new SendAuth.Resp();
        cancelled.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        // WeChat.answer turns the response into a start intent for WXEntryActivity, which handles
        // it during setup.
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class,
                WeChat.answer(select, "YOUR_WECHAT_APP_ID", cancelled)).setup().get();
        // The entry screen goes to intro for any answer; only the ERR_OK answer with a code below
        // signs in.
        Screens.opens(entry, IntroActivity.class);
        assertFalse(SharedPrefUtil.isLoggedIn());

        SendAuth.Resp ok = new SendAuth.Resp();
        ok.errCode = BaseResp.ErrCode.ERR_OK;
        ok.code = "wx-code-1";
        entry = Robolectric.buildActivity(WXEntryActivity.class, WeChat.answer(select, "YOUR_WECHAT_APP_ID", ok)).setup().get();
        Screens.opens(entry, IntroActivity.class);
        assertTrue(SharedPrefUtil.isLoggedIn());
    }

    @Test
    public void externalWebLoginTakesTheCodeOfItsCallback() {
        LoginSelectActivity select = Robolectric.buildActivity(LoginSelectActivity.class).setup().get();
        tap(select, R.id.btn_sns_google);
        LoginExternalAccountActivity web = Screens.next(select, LoginExternalAccountActivity.class);
        WebView view = web.findViewById(R.id.webview_area);
        String base = "https://app.babycare.example/api/v1/account/external/google/";
        // The web screen loads the service's login page, trailing "#_=_" included.
        assertEquals(base + "login#_=_", shadowOf(view).getLastLoadedUrl());
        // Returning true means the screen handles the callback itself instead of the web view
        // loading it; a callback with no code fails with a toast and finishes.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, base + "callback/ng#_=_"));
        assertEquals("Authentication failed", Screens.toastText());
        assertTrue(web.isFinishing());
        assertFalse(SharedPrefUtil.isLoggedIn());

        // Rebuilt from the same intent because the first instance finished.
        web = Robolectric.buildActivity(LoginExternalAccountActivity.class, web.getIntent()).setup().get();
        view = web.findViewById(R.id.webview_area);
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, base + "callback/ok?code=ext-7&state=x#_=_"));
        Screens.opens(web, IntroActivity.class);
        assertTrue(SharedPrefUtil.isLoggedIn());
    }

    @Test
    public void emailSignUpRegistersAndSignsIn() {
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        type(signUp, R.id.edit_mother_id, "mother@example.com");
        type(signUp, R.id.edit_mother_pw, "abcd12");
        type(signUp, R.id.edit_mother_pw_check, "abcd12");
        tap(signUp, R.id.btn_sign_up);
        Screens.opens(signUp, IntroActivity.class);
        assertTrue(SharedPrefUtil.isLoggedIn());
    }

    @Test
    public void loginChecksTheFormatsThenSignsIn() {
        server.addAccount("13800003333", "pass1234");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.edit_id, "13800003333");
        // The hyphen fails the password format check on the client, before any request is sent.
        type(login, R.id.edit_pw, "pass-1234");
        tap(login, R.id.btn_login);
        assertEquals("Please enter your password.", Screens.toastText());
        type(login, R.id.edit_pw, "pass1234");
        tap(login, R.id.btn_login);
        Screens.opens(login, IntroActivity.class);
        assertTrue(SharedPrefUtil.isLoggedIn());
    }

    @Test
    public void qrRequestFiresTheScanIntent() {
        QrReqActivity qr = Robolectric.buildActivity(QrReqActivity.class).setup().get();
        type(qr, R.id.edit_id, "mother");
        type(qr, R.id.edit_email, "mother@example.com");
        tap(qr, R.id.btn_qr_req);
        // Started for a result, so receiveResult can hand back the scan text.
        Intent scan = shadowOf(qr).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        assertEquals("ALL", scan.getStringExtra("SCAN_MODE"));
        shadowOf(qr).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "qr-text"));
        // The scan result leaves the request screen open.
        assertFalse(qr.isFinishing());
    }

    @Test
    public void qrLinkOpensTheRequestWhichSaysWhenNoScannerIsThere() {
        PhoneNumberLoginActivity login = Robolectric.buildActivity(PhoneNumberLoginActivity.class).setup().get();
        tap(login, R.id.qr_req);
        QrReqActivity qr = Screens.next(login, QrReqActivity.class);
        // With checkActivities on, Robolectric throws ActivityNotFoundException for an intent no
        // activity resolves, and the screen answers with a toast instead of crashing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no app answers the scan intent
        type(qr, R.id.edit_id, "mother");
        type(qr, R.id.edit_email, "mother@example.com");
        tap(qr, R.id.btn_qr_req);
        assertEquals("No QR code scanner is installed.", Screens.toastText());
    }

    @Test
    public void recommendedProductsShowTheirGrid() {
        ReCommendProductsActivity products = Robolectric.buildActivity(ReCommendProductsActivity.class).setup().get();
        RecyclerView grid = products.findViewById(R.id.recycler_view);
        assertEquals(6, grid.getAdapter().getItemCount());
        // All six items are laid out as children of the grid.
        assertEquals(6, grid.getChildCount());
        grid.getChildAt(0).findViewById(R.id.item_layout).performClick();
        // Tapping an item starts no screen.
        assertNull(shadowOf(products).getNextStartedActivity());
    }

    @Test
    public void smsStepsRefuseMalformedInputAndShowServerErrors() {
        server.addAccount("13800004444", "abc123");
        SmsPhoneNumberUpdateActivity phone = Robolectric.buildActivity(SmsPhoneNumberUpdateActivity.class).setup().get();
        // A leading 2 and ten digits fail the local check before any request.
        type(phone, R.id.enter_phone_number, "2380000444");
        tap(phone, R.id.btn_next);
        assertEquals("Please enter a valid phone number or e-mail address.", Screens.toastText());
        type(phone, R.id.enter_phone_number, "13800004444");
        tap(phone, R.id.btn_next);
        // A number that already has an account is refused by the server; its toast arrives after
        // the reply.
        Screens.waitUntil(() -> "电话号码已注册".equals(Screens.toastText()));
        type(phone, R.id.enter_phone_number, "13800005555");
        tap(phone, R.id.btn_next);

        SmsPhoneNumberUpdateActivity code = nextAfterAnswer(phone, SmsPhoneNumberUpdateActivity.class);
        // A code containing a letter is refused locally.
        type(code, R.id.enter_security_code, "12a4");
        tap(code, R.id.btn_next);
        assertEquals("Please enter the verification code sent by SMS.", Screens.toastText());
        String sent = server.lastSmsCode("13800005555");
        // Chooses a well-formed code that always differs from the one sent, so the server must
        // refuse it.
        type(code, R.id.enter_security_code, sent.equals("000000") ? "111111" : "000000");
        tap(code, R.id.btn_next);
        Screens.waitUntil(() -> "验证码错误".equals(Screens.toastText()));
        type(code, R.id.enter_security_code, sent);
        tap(code, R.id.btn_next);

        SmsPhoneNumberUpdateActivity password = nextAfterAnswer(code, SmsPhoneNumberUpdateActivity.class);
        // An empty password is caught before the confirmation is compared.
        tap(password, R.id.btn_submit);
        assertEquals("Please enter a password.", Screens.toastText());
        type(password, R.id.enter_password, "abc123");
        type(password, R.id.enter_password_confirm, "abc124");
        tap(password, R.id.btn_submit);
        assertEquals("Passwords do not match", Screens.toastText());
        // A failed submit starts no screen.
        assertNull(shadowOf(password).getNextStartedActivity());
    }

    @Test
    public void formatRules() {
        // Eleven digits starting with 1 pass; a leading 2, ten digits or twelve digits fail.
        assertTrue(Validator.isPhoneNumber("13800001111"));
        assertFalse(Validator.isPhoneNumber("23800001111"));
        assertFalse(Validator.isPhoneNumber("1380000111"));
        assertFalse(Validator.isPhoneNumber("138000011112"));
        // Digits pass, leading zero included; empty and spaced strings fail.
        assertTrue(Validator.isSecurityCode("012345"));
        assertFalse(Validator.isSecurityCode(""));
        assertFalse(Validator.isSecurityCode("12 34"));
        // Four to eight letters or digits in either case: "abc" is too short and "abcd12345" has
        // nine.
        assertTrue(Validator.isValidPassword("abc1"));
        assertTrue(Validator.isValidPassword("ABCD1234"));
        assertFalse(Validator.isValidPassword("abc"));
        assertFalse(Validator.isValidPassword("abcd12345"));

        // Sign-up checks run in order and stop at the first failure, so each tap fixes one field
        // and shows the next message: id format, password length, empty confirmation, mismatch.
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        type(signUp, R.id.edit_mother_id, "mother.example.com");
        tap(signUp, R.id.btn_sign_up);
        assertEquals("Please enter a valid phone number or e-mail address.", Screens.toastText());
        type(signUp, R.id.edit_mother_id, "mother@example.com");
        type(signUp, R.id.edit_mother_pw, "ab");
        tap(signUp, R.id.btn_sign_up);
        assertEquals("The password must be 4 to 8 letters or digits.", Screens.toastText());
        type(signUp, R.id.edit_mother_pw, "abcd12");
        tap(signUp, R.id.btn_sign_up);
        assertEquals("Please enter the password again.", Screens.toastText());
        type(signUp, R.id.edit_mother_pw_check, "abcd13");
        tap(signUp, R.id.btn_sign_up);
        assertEquals("Passwords do not match", Screens.toastText());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Ten digits make neither a phone number nor an e-mail address, so login refuses before
        // sending.
        type(login, R.id.edit_id, "1380000333");
        type(login, R.id.edit_pw, "pass1234");
        tap(login, R.id.btn_login);
        assertEquals("Please enter a valid phone number or e-mail address.", Screens.toastText());
        QrReqActivity qr = Robolectric.buildActivity(QrReqActivity.class).setup().get();
        type(qr, R.id.edit_id, "mother");
        tap(qr, R.id.btn_qr_req);
        assertEquals("Please enter a valid phone number or e-mail address.", Screens.toastText());
        // A refused request never fires the scan intent.
        assertNull(shadowOf(qr).getNextStartedActivityForResult());
    }

    @Test
    public void failedOutsideAnswersSignNobodyIn() {
        SendAuth.Resp failed = new SendAuth.Resp();
        failed.errCode = BaseResp.ErrCode.ERR_SENT_FAILED;
        // errStr is shown as the toast, and the entry screen still goes to intro.
        failed.errStr = "sending failed";
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class,
                WeChat.answer(RuntimeEnvironment.getApplication(), "YOUR_WECHAT_APP_ID", failed)).setup().get();
        Screens.opens(entry, IntroActivity.class);
        assertEquals("sending failed", Screens.toastText());

        Intent google = new Intent(RuntimeEnvironment.getApplication(), LoginExternalAccountActivity.class)
                .putExtra(LoginExternalAccountActivity.PARAM_SERVICE_TYPE_KEY, "google");
        LoginExternalAccountActivity web = Robolectric.buildActivity(LoginExternalAccountActivity.class, google).setup().get();
        WebView view = web.findViewById(R.id.webview_area);
        // This ok callback carries no code parameter, so it fails just like the ng one.
        String callback = "https://app.babycare.example/api/v1/account/external/google/callback/ok?state=x";
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, callback));
        assertEquals("Authentication failed", Screens.toastText());
        assertTrue(web.isFinishing());
        assertFalse(SharedPrefUtil.isLoggedIn());
    }
}
