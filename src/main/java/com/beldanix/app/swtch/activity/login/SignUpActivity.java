/*
 * Collects an email and a password typed twice, validates them, registers the account and then
 * logs in with the same credentials. sendSetting runs its checks in order and stops at the first
 * failure with a toast, so only input that passes all of them reaches callApi. callApi chains two
 * requests: login is sent only from registration's success callback. A successful login opens
 * IntroActivity and closes this activity and those below it in the task.
 */
package com.beldanix.app.swtch.activity.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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
import com.beldanix.app.swtch.data.net.model.UserRequest;
import com.beldanix.app.swtch.utils.SharedPrefUtil;
import com.beldanix.app.swtch.utils.Utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SignUpActivity extends BaseActivity implements View.OnClickListener
{
	private static final String TAG = SignUpActivity.class.getSimpleName();

	private static final Pattern EMAIL_PATTERN = Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]", Pattern.CASE_INSENSITIVE);
	/**
	 * Used with matches(), so the whole value must be 4 to 8 ASCII letters or digits: "abc1"
	 * passes, while "abc" and "abc 12" fail.
	 */
	private static final Pattern PASSWORD_PATTERN = Pattern.compile("^[0-9a-zA-Z]{4,8}$");

	private EditText editMotherId = null;
	private EditText editMotherPw = null;
	private EditText editMotherPwCheck = null;

	private Button btnSignUp = null;

	private void callApi(UserRequest.Create params)
	{
		LoginRequest loginParams = new LoginRequest();
		// Login sends the trimmed id and password; sendSetting trims the id for registration
		// too, and the password check admits no spaces.
		loginParams.loginId = params.loginId.trim();
		loginParams.password = params.password.trim();
		loginParams.deviceId = SharedPrefUtil.getDeviceId(this);

		final APIManager api = new APIManager(this);

		api.registerUser(params, new APIManager.ApiCallback<BaseResponse>()
		{
			// A failure shows the server message only when it is non-empty; the form fields are
			// left as typed, so the user can retry.
			@Override
			public void onError(String errorCode, String message)
			{
				if (!StringUtils.isEmpty(message)) {
					ToastUtils.showShort(message);
				}
			}

			@Override
			public void onSucceed(BaseResponse response)
			{

				api.login(loginParams, new APIManager.ApiCallback<BaseResponse<AccessTokenResponse>>()
				{
					@Override
					public void onError(String errorCode, String message)
					{
						if (!StringUtils.isEmpty(message)) {
							ToastUtils.showShort(message);
						}
					}

					@Override
					public void onSucceed(BaseResponse<AccessTokenResponse> response)
					{
						Intent intent = new Intent(SignUpActivity.this, IntroActivity.class);
						startActivity(intent);
						// finishAffinity removes this screen and the ones below it in the task, so
						// back does not return to sign-up.
						finishAffinity();
					}
				});
			}
		});
	}

	private void listener()
	{
		btnSignUp.setOnClickListener(this);
	}

	private void sendSetting()
	{
		String loginId = editMotherId.getText().toString();
		String password = editMotherPw.getText().toString();
		String passwordCheck = editMotherPwCheck.getText().toString();

		// An empty value and a badly formed one get the same email_input toast.
		if (Utils.isNull(loginId) || !validateEmail(loginId)) {
			Toast.makeText(SignUpActivity.this, getString(R.string.email_input), Toast.LENGTH_SHORT).show();
			return;
		}

		if (Utils.isNull(password)) {
			Toast.makeText(SignUpActivity.this, getString(R.string.pw_input), Toast.LENGTH_SHORT).show();
			return;
		}

		if (!validatePassword(password)) {
			Toast.makeText(SignUpActivity.this, getString(R.string.request_password_check), Toast.LENGTH_SHORT).show();
			return;
		}

		// An empty confirmation gets its own prompt before the equality test, so the mismatch
		// toast only appears when both fields hold text.
		if (Utils.isNull(passwordCheck)) {
			Toast.makeText(SignUpActivity.this, getString(R.string.login_pw_hint), Toast.LENGTH_SHORT).show();
			return;
		}

		if (!password.equals(passwordCheck)) {
			Toast.makeText(SignUpActivity.this, getString(R.string.passwords_do_not_match), Toast.LENGTH_SHORT).show();
			return;
		}

		UserRequest.Create param = new UserRequest.Create();
		param.loginId = loginId.trim();
		param.password = password;
		param.appId = "YOUR_APP_ID";

		callApi(param);
	}

	public static boolean validateEmail(String value)
	{
		Matcher matcher = EMAIL_PATTERN.matcher(value);
		return matcher.find();
	}

	public static boolean validatePassword(String value)
	{
		Matcher matcher = PASSWORD_PATTERN.matcher(value);
		return matcher.matches();
	}

	@Override
	protected void init()
	{
		super.init();

		topCenterTitle(R.drawable.logo, null);
		topLeftBackTitle("");

		editMotherId = findViewById(R.id.edit_mother_id);
		editMotherPw = findViewById(R.id.edit_mother_pw);
		editMotherPwCheck = findViewById(R.id.edit_mother_pw_check);
		btnSignUp = findViewById(R.id.btn_sign_up);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sign_up);
		setDrawerLayoutLock();

		// init must follow setContentView because it looks up views in that layout, and listener
		// must follow init because btnSignUp is null until then.
		init();
		listener();
	}


	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			// Only the sign-up button is registered with this listener, so no other id reaches
			// here.
			case R.id.btn_sign_up:
				sendSetting();
				break;
		}
	}
}
