/*
 * Entry screen where the user picks a sign-in route, and where the app checks for an update.
 * onCreate sets up the WeChat API when Settings.WECHAT_ENABLED, init shows or hides the optional
 * login sections by Settings flags, listener wires the buttons, and an update request through
 * APIManager may open a download dialog. Each login button starts another activity for result with
 * request code Constants.Login, and onActivityResult closes this screen when that activity returns
 * Constants.Login. Back works as a double press: the first press shows a toast and arms isBackKey
 * for TIME milliseconds, and a second press within that time ends the process.
 */
package com.beldanix.app.swtch.activity.login;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.beldanix.app.swtch.BuildConfig;
import com.beldanix.app.swtch.R;
import com.beldanix.app.swtch.Settings;
import com.beldanix.app.swtch.activity.main.GAActivity;
import com.beldanix.app.swtch.common.Constants;
import com.beldanix.app.swtch.common.dialog.CommonDialog;
import com.beldanix.app.swtch.data.net.APIManager;
import com.beldanix.app.swtch.data.net.model.AppUpdateResponse;
import com.beldanix.app.swtch.data.net.model.BaseResponse;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.mmkv.MMKV;

public class LoginSelectActivity extends GAActivity implements View.OnClickListener {
    private static final String TAG = LoginSelectActivity.class.getSimpleName();
    /**
     * The window, in milliseconds, during which a second back press exits.
     */
    private static final int TIME = 3000;
    /**
     * Holds the update dialog so that its click listeners can dismiss it, and is set from
     * showDownloadAlert's return.
     */
    private CommonDialog dialog;
    /**
     * Created in onCreate only when Settings.WECHAT_ENABLED, and null otherwise.
     */
    private IWXAPI api;
    /**
     * True between a first back press and the timer reset, and read by onBackPressed.
     */
    private boolean isBackKey = false;
    /**
     * Must run after setContentView and init, since it uses btnLogin and btnSignUp and looks up
     * the other buttons in the inflated layout.
     */
    private void listener() {
        btnLogin.setOnClickListener(this);
        btnSignUp.setOnClickListener(this);
        findViewById(R.id.btn_sns_facebook).setOnClickListener(this);
        findViewById(R.id.btn_sns_twitter).setOnClickListener(this);
        findViewById(R.id.btn_sns_google).setOnClickListener(this);
        findViewById(R.id.btn_sns_line).setOnClickListener(this);
        findViewById(R.id.btn_login_with_wechat).setOnClickListener(this);
        findViewById(R.id.btn_pigeon_info).setOnClickListener(this);
        findViewById(R.id.btn_register_pigeon_info).setOnClickListener(this);
    }

    private Button btnLogin;
    private Button btnSignUp;
    protected void init() {
        btnLogin = findViewById(R.id.btn_login);
        btnSignUp = findViewById(R.id.btn_sign_up);

        // Each optional section is VISIBLE or GONE by its Settings flag, and GONE also removes it
        // from the layout space.
        if(Settings.PIGEON_INFO_ENABLED) {
            findViewById(R.id.pigeon_info_layout).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.pigeon_info_layout).setVisibility(View.GONE);
        }

        if(Settings.WECHAT_ENABLED) {
            findViewById(R.id.wechat_layout).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.wechat_layout).setVisibility(View.GONE);
        }

        if(Settings.API_LOGIN_ENABLED) {
            findViewById(R.id.api_login_layout).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.api_login_layout).setVisibility(View.GONE);
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both the request code and the result code must equal Constants.Login, so a cancelled or
        // any other result keeps this screen open.
        if (requestCode == Constants.Login) {
            if (resultCode == Constants.Login) {
                finish();
            }
        }
    }
    @Override
    public void onBackPressed() {
        if(!isBackKey) {
            isBackKey = true;
            Toast.makeText(this, getResources().getString(R.string.back_key_event), Toast.LENGTH_SHORT).show();
            // A Handler resets the flag after TIME, so two presses more than three seconds apart
            // each count as a first press.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    isBackKey = false;
                }
            }, TIME);
        } else {
            // A second press within the window ends the app's whole process, not just this
            // activity.
            android.os.Process.killProcess(android.os.Process.myPid());
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_login:
                // Settings chooses which login and register screens open, and both use the same
                // request code so onActivityResult handles them alike.
                startActivityForResult(Settings.GetLoginIntent(this), Constants.Login);
                break;
            case R.id.btn_sign_up:
                startActivityForResult(Settings.GetRegisterIntent(this), Constants.Login);
                break;
            case R.id.btn_sns_facebook: {
                // Each social button opens the same web activity and differs only in the service
                // type string, which becomes part of that activity's URLs.
                Intent openExternalLoginIntent = new Intent(LoginSelectActivity.this, LoginExternalAccountActivity.class);
                openExternalLoginIntent.putExtra(LoginExternalAccountActivity.PARAM_SERVICE_TYPE_KEY, "facebook");
                startActivityForResult(openExternalLoginIntent, Constants.Login);
                break;
            }
            case R.id.btn_sns_twitter: {
                Intent openExternalLoginIntent = new Intent(LoginSelectActivity.this, LoginExternalAccountActivity.class);
                openExternalLoginIntent.putExtra(LoginExternalAccountActivity.PARAM_SERVICE_TYPE_KEY, "twitter");
                startActivityForResult(openExternalLoginIntent, Constants.Login);
                break;
            }
            case R.id.btn_sns_google: {
                Intent openExternalLoginIntent = new Intent(LoginSelectActivity.this, LoginExternalAccountActivity.class);
                openExternalLoginIntent.putExtra(LoginExternalAccountActivity.PARAM_SERVICE_TYPE_KEY, "google");
                startActivityForResult(openExternalLoginIntent, Constants.Login);
                break;
            }
            case R.id.btn_sns_line: {
                Intent openExternalLoginIntent = new Intent(LoginSelectActivity.this, LoginExternalAccountActivity.class);
                openExternalLoginIntent.putExtra(LoginExternalAccountActivity.PARAM_SERVICE_TYPE_KEY, "line");
                startActivityForResult(openExternalLoginIntent, Constants.Login);
                break;
            }
            case R.id.btn_pigeon_info: {
                Intent pigeonAuthIntent = new Intent(LoginSelectActivity.this, LoginExternalAccountActivity.class);
                pigeonAuthIntent.putExtra(LoginExternalAccountActivity.PARAM_SERVICE_TYPE_KEY, LoginExternalAccountActivity.SERVICE_TYPE_PIGEON_INFO);
                startActivityForResult(pigeonAuthIntent, Constants.Login);
                break;
            }
            case R.id.btn_register_pigeon_info: {
                Intent pigeonAuthIntent = new Intent(LoginSelectActivity.this, LoginExternalAccountActivity.class);
                pigeonAuthIntent.putExtra(LoginExternalAccountActivity.PARAM_SERVICE_TYPE_KEY, LoginExternalAccountActivity.SERVICE_TYPE_PIGEON_INFO);
                // The register flag makes LoginExternalAccountActivity add register=true to its
                // start URL.
                pigeonAuthIntent.putExtra(LoginExternalAccountActivity.PARAM_REGISTER_KEY, true);
                startActivityForResult(pigeonAuthIntent, Constants.Login);
                break;
            }
            case R.id.btn_login_with_wechat:
                // Uses api from onCreate, which is set only when Settings.WECHAT_ENABLED.
                if(api.isWXAppInstalled()) {
                    final SendAuth.Req req = new SendAuth.Req();
                    req.scope = "snsapi_userinfo";
                    // sendReq's boolean only tells whether the request reached the WeChat app, and
                    // no reply is handled in this activity.
                    boolean result = api.sendReq(req);
                    Log.d("WECHAT", "sendReq:" + result);
                } else {
                    Toast.makeText(this, "WeChat is not installed.", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_select);

        if(Settings.WECHAT_ENABLED) {
            // Once the flag is on, the api object exists either way, but registerApp is attempted
            // only when the WeChat app is installed.
            api = WXAPIFactory.createWXAPI(this, Settings.WECHAT_APP_ID, true);
            if (!api.isWXAppInstalled()) {
                Log.d("WECHAT", "WX not installed.");
            } else {
                final boolean result = api.registerApp(Settings.WECHAT_APP_ID);
                Log.d("WECHAT", "registerApp:" + result);
            }
        }
        init();
        listener();
        // The update check runs on every creation, and its errors are ignored so the screen works
        // without it.
        new APIManager(this).getAppUpdate(new APIManager.ApiCallback<BaseResponse<AppUpdateResponse>>() {
            @Override
            public void onSucceed(BaseResponse<AppUpdateResponse> response) {
                AppUpdateResponse data = response.data;
                // A status of 1 makes the update optional: the dialog gets an escape button, and a
                // previously skipped version is honoured.
                boolean hasEsc = data.getStatus() == 1;

                // The dialog is skipped when this build is at or above mainVersion, or when the
                // update is optional and the saved skip is at or above it. Example: with build 40,
                // mainVersion 42, saved 42 and status 1 it returns, but with status 0 the saved
                // value is ignored and the dialog shows.
                if(BuildConfig.VERSION_CODE >= data.getMainVersion()) {
                    return;
                } else if(MMKV.defaultMMKV().decodeInt("updateVersion", -1) >= data.getMainVersion() && hasEsc) {
                    return;
                }

                // The title is a fixed prefix plus the external version, and dialog stays null if
                // showDownloadAlert declines because the activity is closing.
                dialog =  showDownloadAlert("发现新版本" +  response.data.getExternalVersion(), response.data.getReleaseNote(), hasEsc, new CommonDialog.OnOkClickListener() {
                    @Override
                    public void OnOkClick() {
                        Uri myAppUri = Uri.parse(data.getUrl());
                        startActivity(new Intent(Intent.ACTION_VIEW, myAppUri));

                        // For a required update, the dialog stays open after the download URL
                        // opens, so the prompt remains.
                        if(hasEsc) {
                            dialog.dismiss();
                        }
                    }
                }, new CommonDialog.OnEscClickListener() {
                    @Override
                    public void OnEscClick() {
                        // Saves the skipped mainVersion under updateVersion, which the check above
                        // compares against on later launches.
                        MMKV.defaultMMKV().encode("updateVersion", data.getMainVersion());
                        dialog.dismiss();
                    }
                });
            }

            @Override
            public void onError(String errorCode, String errorMessage) {

            }
        });

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch(keyCode){
            case KeyEvent.KEYCODE_BACK:
                // Consumes the back key and hands it to onBackPressed, which warns first and
                // exits only on a second press.
                onBackPressed();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    protected CommonDialog showDownloadAlert(String title, String message, boolean hasEsc, CommonDialog.OnOkClickListener onOkClickListener, CommonDialog.OnEscClickListener onEscClickListener) {
        // No dialog is built once the activity is finishing or destroyed, since the response may
        // arrive after the screen has closed.
        if (!isFinishing() && !isDestroyed()) {
            final CommonDialog dialog = new CommonDialog(LoginSelectActivity.this);

            dialog.setOnOkClickListener(onOkClickListener);
            // A required update passes no escape label and gets no escape listener, leaving only
            // the download action.
            if (!hasEsc) {
                dialog.showDialog(title, message, null, getString(R.string.popup_btn_download), false);
            } else {
                dialog.showDialog(title, message, getString(R.string.popup_btn_esc), getString(R.string.popup_btn_download), false);
                dialog.setOnEscClickListener(onEscClickListener);
            }

            return dialog;
        }

        return null;
    }
}
