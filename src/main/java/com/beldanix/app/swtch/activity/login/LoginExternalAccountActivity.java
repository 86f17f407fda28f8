/*
 * Runs a web sign-in with an external account inside a WebView and turns its result into an app
 * login. onCreate reads the service type and register flag from the launching intent and builds
 * the relative start URL that WebViewBaseActivity loads against origin. overrideUrlLoading watches
 * each navigation for the service's callback/ok or callback/ng path. On ok it pulls out the code
 * value, and sendLogin exchanges it through APIManager, opening IntroActivity on success.
 * requireCookieClear asks the base to clear cookies, and each failure path ends with finish.
 */
package com.beldanix.app.swtch.activity.login;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.beldanix.app.swtch.R;
import com.beldanix.app.swtch.activity.main.IntroActivity;
import com.beldanix.app.swtch.activity.main.WebViewBaseActivity;
import com.beldanix.app.swtch.data.net.APIManager;
import com.beldanix.app.swtch.data.net.model.AccessTokenResponse;
import com.beldanix.app.swtch.data.net.model.BaseResponse;
import com.beldanix.app.swtch.data.net.model.LoginRequest;
import com.beldanix.app.swtch.utils.SharedPrefUtil;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoginExternalAccountActivity extends WebViewBaseActivity {
    public static final String PARAM_SERVICE_TYPE_KEY = "service_type";
    public static final String PARAM_REGISTER_KEY = "register";
    public static final String DUMMY_USER_AGENT = "Mozilla/5.0 (Linux; U; Android 4.0.1; ja-jp; Galaxy Nexus Build/ITL41D) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30";
    public static final String SERVICE_TYPE_PIGEON_INFO = "pigeon_info";
    /**
     * Set from the intent in onCreate, and null if the caller gave no service type extra.
     */
    protected String mServiceType = null;

    /**
     * Sends the code taken from the callback URL, with the device id, in place of a login id and
     * password.
     */
    private void sendLogin(String code) {
        APIManager manager = new APIManager(this);
        LoginRequest request = new LoginRequest();
        request.code = code;
        request.deviceId = SharedPrefUtil.getDeviceId(this);
        manager.login(request, new APIManager.ApiCallback<BaseResponse<AccessTokenResponse>>() {
            @Override
            public void onSucceed(BaseResponse<AccessTokenResponse> response) {
                Intent intent = new Intent(LoginExternalAccountActivity.this, IntroActivity.class);
                startActivity(intent);
                finishAffinity();
            }

            @Override
            public void onError(String errorCode, String errorMessage) {
                // The server message is replaced by a fixed text only for this one error code
                // under the pigeon_info service type; any other failure shows the server's
                // message. Either way the activity then closes.
                if(errorCode.equals("E0101401013") && mServiceType.equals(SERVICE_TYPE_PIGEON_INFO)) {
                    Toast.makeText(LoginExternalAccountActivity.this, "PigeonInfoからエラーが返されましたため、ログインに失敗しました", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(LoginExternalAccountActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
                }
                finish();
            }
        });
    }
    @Override
    protected void initWebView() {
        super.initWebView();
        WebSettings webSettings = webView.getSettings();
        // Replaces the WebView's default user agent with the fixed DUMMY_USER_AGENT for every page
        // this activity loads.
        webSettings.setUserAgentString(DUMMY_USER_AGENT);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        mServiceType = intent.getStringExtra(PARAM_SERVICE_TYPE_KEY);
        boolean isRegister = intent.getBooleanExtra(PARAM_REGISTER_KEY, false);
        // origin and initialURL are fields of WebViewBaseActivity, and initialURL is relative to
        // origin.
        origin = "https://app.babycare.example/";

        if(isRegister) {
            // Example: for service type google without the register flag, the start path is
            // api/v1/account/external/google/login followed by the #_=_ fragment.
            initialURL = String.format(Locale.US, "api/v1/account/external/%s/login?register=true#_=_", mServiceType);
        } else {
            initialURL = String.format(Locale.US, "api/v1/account/external/%s/login#_=_", mServiceType);
        }
    }

    @Override
    protected boolean overrideUrlLoading(WebView webView, String url) {
        Log.d("Webview","url:" + url);
        // The part from the first # onward is cut before matching, so a callback URL that ends in
        // #_=_ still matches the prefixes below.
        if(url.contains("#")) {
            url = url.substring(0,url.indexOf("#"));
            Log.d("Webview","fragment removedf url:" + url);
        }
        // Example: for service type twitter, okUrl is origin followed by
        // api/v1/account/external/twitter/callback/ok, and startsWith lets a query string follow
        // it.
        String okUrl = String.format(Locale.US, "%sapi/v1/account/external/%s/callback/ok", origin, mServiceType);
        String ngUrl  = String.format(Locale.US, "%sapi/v1/account/external/%s/callback/ng", origin, mServiceType);

        if(url.startsWith(okUrl)) {
            // Takes the first code= value, up to the next & or the end of the URL.
            Pattern pattern =  Pattern.compile("code=([^&]*)");
            Matcher matcher = pattern.matcher(url);
            if(matcher.find()) {
                String code = matcher.group(1);
                Log.d("Webview","code:" + code);
                sendLogin(code);
            } else {
                Toast.makeText(this, getString(R.string.authentication_failed), Toast.LENGTH_SHORT).show();
                finish();
            }
            // Returning true keeps the WebView from loading either callback URL, while any other
            // URL returns false and loads normally.
            return true;
        } else if (url.startsWith(ngUrl)) {
            // For the pigeon_info service type, the ng callback closes the screen without a toast.
            if(!mServiceType.equals(SERVICE_TYPE_PIGEON_INFO)) {
               Toast.makeText(this, getString(R.string.authentication_failed), Toast.LENGTH_SHORT).show();
            }
            finish();
            return true;
        }
        return false;
    }

    @Override
    protected boolean requireCookieClear() {
        return true;
    }
}
