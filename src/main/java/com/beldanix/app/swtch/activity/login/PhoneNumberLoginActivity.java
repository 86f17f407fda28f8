/*
 * Phone number and password sign-in screen, with links to password recovery and to the QR request
 * screen. onCreate inflates the layout and locks the drawer, then init binds the views and
 * listener attaches clicks. loginSendSetting only checks that both fields are not empty before it
 * sends a LoginRequest through APIManager behind a progress dialog. Success opens IntroActivity
 * and clears the task, while failure dismisses the dialog and shows the server's message if there
 * is one.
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

import com.blankj.utilcode.util.ToastUtils;
import com.blankj.utilcode.util.StringUtils;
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

public class PhoneNumberLoginActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = PhoneNumberLoginActivity.class.getSimpleName();
    /**
     * These view references are filled by init, which must run before listener uses them.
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
    private void listener() {
        btnLogin.setOnClickListener(this);
        txFindPw.setOnClickListener(this);
        txQrReq.setOnClickListener(this);
        checkPwsave.setOnClickListener(this);
    }

    private void loginSendSetting() {
        String loginId = editId.getText().toString();
        String password = editPw.getText().toString();

        // Each empty field stops the flow with its own toast before any dialog or request exists.
        if(Utils.isNull(loginId)) {
            Toast.makeText(this, getString(R.string.enter_login_phone_number), Toast.LENGTH_SHORT).show();
            return;
        }

        if(Utils.isNull(password)) {
            Toast.makeText(this, getString(R.string.pw_input), Toast.LENGTH_SHORT).show();
            return;
        }

        APIManager manager = new APIManager(this);
        LoginRequest request = new LoginRequest();
        // The values are trimmed only when the request is built, and the device id from
        // SharedPrefUtil goes along with them.
        request.loginId = loginId.trim();
        request.password = password.trim();
        request.deviceId = SharedPrefUtil.getDeviceId(this);

        ProgressDialog accessDialog = ProgressDialogUtil2.makeProgressDialog(PhoneNumberLoginActivity.this, getString(R.string.webview_connecting_dialog_title),
                getString(R.string.webview_connecting_dialog_message), false);
        // Shown before the request and dismissed in both callbacks.
        accessDialog.show();

        manager.login(request, new APIManager.ApiCallback<BaseResponse<AccessTokenResponse>>() {
            @Override
            public void onSucceed(BaseResponse<AccessTokenResponse> response) {
                Intent intent = new Intent(PhoneNumberLoginActivity.this, IntroActivity.class);
                startActivity(intent);
                // finishAffinity removes this activity and the earlier ones in the task, so going
                // back from IntroActivity does not return to the login screens.
                finishAffinity();
                accessDialog.dismiss();
            }

            @Override
            public void onError(String errorCode, String errorMessage) {
                accessDialog.dismiss();
                // An empty or null error message closes the dialog without any toast.
                if (!StringUtils.isEmpty(errorMessage)) {
                    ToastUtils.showShort(errorMessage);
                    return;
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Only these three views act here; a tap on the save checkbox falls through the switch.
        switch (v.getId()){
            case R.id.btn_login:
                loginSendSetting();
                break;
            case R.id.find_pw:
                Intent intent = new Intent(PhoneNumberLoginActivity.this, SmsPhoneNumberUpdateActivity.class);
                intent.putExtra(SmsPhoneNumberUpdateActivity.BUNDLE_TYPE_ID, 2);
                startActivity(intent);
                break;
            case R.id.qr_req:
                startActivity(new Intent(PhoneNumberLoginActivity.this, QrReqActivity.class));
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_number_login);

        setDrawerLayoutLock();

        init();
        listener();
    }
}
