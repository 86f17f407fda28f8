/*
 * Lets the signed-in user change their password. Tapping the change button runs pwCheck, which
 * tests the three fields in order and shows a toast and stops at the first failure. Only when all
 * checks pass does it open a confirmation dialog. Confirming sends the old and new passwords
 * through APIManager.updatePassword; a successful reply closes the screen, while an error leaves
 * it open. onCreate sets the layout before init looks up the views.
 */
package com.beldanix.app.swtch.activity.myprofile;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.blankj.utilcode.util.ToastUtils;
import com.blankj.utilcode.util.StringUtils;
import com.beldanix.app.swtch.R;
import com.beldanix.app.swtch.activity.main.BaseActivity;
import com.beldanix.app.swtch.common.dialog.CommonDialog;
import com.beldanix.app.swtch.data.net.APIManager;
import com.beldanix.app.swtch.data.net.model.BaseResponse;
import com.beldanix.app.swtch.data.net.model.UpdateAuthRequest;
import com.beldanix.app.swtch.utils.SharedPrefUtil;
import com.beldanix.app.swtch.utils.Utils;

public class PwChangeActivity extends BaseActivity implements View.OnClickListener{
    private static final String TAG = PwChangeActivity.class.getSimpleName();


    private EditText editOldPw = null;
    private EditText editNewPw = null;
    private EditText editNewPwCheck = null;

    /**
     * Only OK starts the request, and it starts before the dialog is dismissed; Esc just
     * dismisses. The dialog has no title because showDialog receives null for it.
     */
    private void changePopup(String oldPw, String newPw) {
        CommonDialog commonDialog = new CommonDialog(getContext());
        commonDialog.setOnOkClickListener(new CommonDialog.OnOkClickListener() {
            @Override
            public void OnOkClick() {
                sendModifyUserPwd(oldPw, newPw);
                commonDialog.dismiss();
            }
        });

        commonDialog.setOnEscClickListener(new CommonDialog.OnEscClickListener() {
            @Override
            public void OnEscClick() {
                commonDialog.dismiss();
            }
        });
        commonDialog.showDialog(null, getString(R.string.do_you_want_to_change_it), getString(R.string.popup_btn_esc), getString(R.string.popup_btn_ok));
    }

    /**
     * Checks run in a fixed order: old password present, new password present, then new equal to
     * confirmation. Emptiness is judged by Utils.isNull.
     */
    private void pwCheck() {
        String oldPw = editOldPw.getText().toString();
        String newPw = editNewPw.getText().toString();
        String newPwCheck = editNewPwCheck.getText().toString();
        String toastMsg = null;

        if (Utils.isNull(oldPw)) {
            toastMsg = getString(R.string.login_old_pw_hint);
            Toast.makeText(getContext(), toastMsg, Toast.LENGTH_SHORT).show();
            return;
        }

        if (Utils.isNull(newPw)) {
            toastMsg = getString(R.string.login_new_pw_hint);
            Toast.makeText(getContext(), toastMsg, Toast.LENGTH_SHORT).show();
            return;
        }

        // The confirmation field has no emptiness check of its own; it only has to match. If the
        // new password is "abc" and the confirmation is empty, this test fails and the pw_check
        // message is shown.
        if (!newPw.equals(newPwCheck)) {
            toastMsg = getString(R.string.pw_check);
            Toast.makeText(getContext(), toastMsg, Toast.LENGTH_SHORT).show();
            return;
        }
        changePopup(oldPw, newPw);
    }

    private void sendModifyUserPwd(String oldPw, String newPw) {
        UpdateAuthRequest request = new UpdateAuthRequest();

        // Without stored user info the method returns silently, with no request and no message.
        if (SharedPrefUtil.getUserInfo(this) == null) {
            return ;
        }

        request.oldPassword = oldPw; // old
        request.password = newPw; // new

        APIManager apiManager = new APIManager(this);
        apiManager.updatePassword(request, new APIManager.ApiCallback<BaseResponse>() {
            @Override
            public void onError(String code, String message) {
                // The message is passed to ToastUtils.showShort only when StringUtils.isEmpty returns false for it. The screen
                // stays open, so the user can try again.
                if(!StringUtils.isEmpty(message)) {
                    ToastUtils.showShort(message);
                }
            }

            @Override
            public void onSucceed(BaseResponse baseResponse) {
                // Success closes the screen without looking at the response contents.
                finish();
            }
        });
    }


    @Override
    protected void init() {
        super.init();

        topLeftBackTitle(getString(R.string.pw_change_title));

        editOldPw = findViewById(R.id.edit_old_pw);
        editNewPw = findViewById(R.id.edit_new_pw);
        editNewPwCheck = findViewById(R.id.edit_new_pw_check);

        // Only this view is registered, so the onClick switch sees just this id.
        findViewById(R.id.change_password).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.change_password:
                pwCheck();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before init because init looks up views by id.
        setContentView(R.layout.activity_pw_change);
        setDrawerLayoutLock();
        init();
    }
}
