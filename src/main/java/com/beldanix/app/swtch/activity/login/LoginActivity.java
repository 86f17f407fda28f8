/*
 * Signs a user in with a phone number and password. onCreate inflates the layout and locks the
 * drawer, then runs init to bind the views and listener to attach clicks; listener must come
 * second because it uses the fields that init fills. A tap on the login button runs
 * loginSendSetting, which validates both inputs and sends a LoginRequest through APIManager while
 * a progress dialog shows. Success opens IntroActivity and clears the task's earlier activities,
 * and each failure, local or from the server, ends in a short toast.
 */
package com.beldanix.app.swtch.activity.login;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.beldanix.app.swtch.R;
import com.beldanix.app.swtch.activity.main.BaseActivity;
import com.beldanix.app.swtch.activity.main.IntroActivity;
import com.beldanix.app.swtch.data.net.APIManager;
import com.beldanix.app.swtch.data.net.model.AccessTokenResponse;
import com.beldanix.app.swtch.data.net.model.BaseResponse;
import com.beldanix.app.swtch.data.net.model.LoginRequest;
import com.beldanix.app.swtch.utils.ProgressDialogUtil2;
import com.beldanix.app.swtch.utils.SharedPrefUtil;
import com.beldanix.app.swtch.utils.Utils;
import com.beldanix.app.swtch.utils.Validator;

public class LoginActivity extends BaseActivity  implements View.OnClickListener{
    private static final String TAG = LoginActivity.class.getSimpleName();
    /**
     * These view references are filled by init and stay null until onCreate has called it.
     */
    private EditText editId = null;
    private EditText editPw = null;
    private Button btnLogin = null;
    private TextView txFindPw = null;
    private TextView txQrReq = null;
    private CheckBox checkPwsave;
    @Override
    protected void init() {
        super.init();

        topCenterTitle(R.drawable.logo,null);
        topLeftBackTitle("");

        editId = findViewById(R.id.edit_id);
        editPw = findViewById(R.id.edit_pw);
        btnLogin = findViewById(R.id.btn_login);
        txFindPw = findViewById(R.id.find_pw);
        txQrReq = findViewById(R.id.qr_req);
        checkPwsave = findViewById(R.id.check_pw_save);
    }
    /**
     * Routes four views to onClick, and must run after init or the null fields would throw.
     */
    private void listener() {
        btnLogin.setOnClickListener(this);
        txFindPw.setOnClickListener(this);
        txQrReq.setOnClickListener(this);
        checkPwsave.setOnClickListener(this);
    }

    /**
     * The checks run in nesting order: the id must be non-empty by Utils.isNull and pass
     * Validator.isPhoneNumber, then the password must be non-empty and pass
     * Validator.isValidPassword. A request is sent only when all of them pass, and each failure
     * shows one toast and makes no network call.
     */
    private void loginSendSetting() {
        String loginId = editId.getText().toString();
        String password = editPw.getText().toString();

        if(!Utils.isNull(loginId)  && Validator.isPhoneNumber(loginId)) {
            if (!Utils.isNull(password)) {
                if(Validator.isValidPassword(password)) {
                    APIManager manager = new APIManager(this);
                    LoginRequest request = new LoginRequest();
                    // Trimming happens only after validation, so the validators see any
                    // surrounding spaces but the server does not.
                    request.loginId = loginId.trim();
                    request.password = password.trim();
                    request.deviceId = SharedPrefUtil.getDeviceId(this);
                    // The dialog is shown before the call and dismissed in either callback, so it
                    // covers the whole round trip.
                    ProgressDialog accessDialog = ProgressDialogUtil2.makeProgressDialog(this, getString(R.string.webview_connecting_dialog_title),
                            getString(R.string.webview_connecting_dialog_message), false);
                    accessDialog.show();
                    manager.login(request, new APIManager.ApiCallback<BaseResponse<AccessTokenResponse>>() {
                        @Override
                        public void onSucceed(BaseResponse<AccessTokenResponse> response) {
                            Intent intent = new Intent(LoginActivity.this, IntroActivity.class);
                            startActivity(intent);
                            // finishAffinity closes this activity and those below it in the task,
                            // so going back from IntroActivity does not return to login.
                            finishAffinity();
                            accessDialog.dismiss();
                        }

                        @Override
                        public void onError(String errorCode, String errorMessage) {
                            accessDialog.dismiss();
                            Toast.makeText(LoginActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    Toast.makeText(this, getString(R.string.pw_input), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this,getString(R.string.pw_input),Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this,getString(R.string.email_input),Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View v) {
        // Only the login button does anything; clicks from the other listened views fall through
        // the switch with no effect.
        switch (v.getId()){
            case R.id.btn_login:
                loginSendSetting();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        setDrawerLayoutLock();

        init();
        listener();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
