/*
 * Runs a three-step SMS flow that either registers with a phone number (type 1) or, for any other
 * type, resets the password. Each step is a new instance of this activity: step 1 takes a phone
 * number and requests a code, step 2 checks the code, and step 3 takes a password and registers or
 * resets. A step passes the step number, type, phone number and security-code id to the next
 * through intent extras, which onCreate reads back before init picks which views to show. Every
 * network call opens the shared progress dialog first and closes it when its request chain ends,
 * on success or on error.
 */
package com.beldanix.app.swtch.activity.login;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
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
import com.beldanix.app.swtch.data.net.model.SmsSecurityCodeRequest;
import com.beldanix.app.swtch.data.net.model.SmsSecurityCodeResponse;
import com.beldanix.app.swtch.data.net.model.SmsUpdateRequest;
import com.beldanix.app.swtch.utils.ProgressDialogUtil2;
import com.beldanix.app.swtch.utils.SharedPrefUtil;
import com.beldanix.app.swtch.utils.Utils;
import com.beldanix.app.swtch.utils.Validator;

import java.util.Locale;

public class SmsPhoneNumberUpdateActivity extends BaseActivity implements View.OnClickListener
{
	private static final String TAG = SmsPhoneNumberUpdateActivity.class.getSimpleName();

	/**
	 * Extra keys carried from one step's instance to the next; onCreate defaults a missing type or
	 * step to 1.
	 */
	static public final String BUNDLE_STEP_NO = "step_no";
	static public final String BUNDLE_TYPE_ID = "type_id";
	static public final String BUNDLE_PHONE_NUMBER = "phone_number";
	static public final String BUNDLE_SECURITY_CODE_ID = "security_code_id";

	/**
	 * Holds the single progress dialog that showAccessDialog opens; cancelAccessDialog closes it
	 * and sets it back to null, so the next call builds a new one.
	 */
	protected Dialog mAccessDialog = null;

	private EditText phoneNumberField = null;
	private EditText securityCodeField = null;
	private EditText passwordField = null;
	private EditText passwordConfirmField = null;
	private TextView viewPhoneNumber = null;

	/**
	 * Filled from the intent in onCreate and overwritten from the edit fields in sendNext.
	 */
	private String phoneNumber = null;
	/**
	 * The id the server returned for the code sent to this number; step 2 sends it with the typed
	 * code, and step 3 sends it with the new password.
	 */
	private String securityCodeId = null;
	private String securityCode = null;
	private String password = null;

	/**
	 * Set from int extras in onCreate; later comparisons and switches unbox them, so they must be
	 * set before init runs.
	 */
	private Integer typeId = null;
	private Integer stepNo = null;

	/**
	 * Runs at step 3 for type 1. The new password is trimmed once and reused for the login that
	 * follows registration, with the phone number as login id. Login starts only from
	 * smsRegister's success callback, and its success opens IntroActivity and closes this activity
	 * and those below it.
	 */
	private void register()
	{
		showAccessDialog(this, getString(R.string.webview_connecting_dialog_title), getString(R.string.webview_connecting_dialog_message));

		SmsUpdateRequest params = new SmsUpdateRequest();
		params.securityCodeId = securityCodeId;
		params.password = password.trim();

		final APIManager api = new APIManager(SmsPhoneNumberUpdateActivity.this);

		final LoginRequest loginParams = new LoginRequest();
		loginParams.loginId = phoneNumber.trim();
		loginParams.password = params.password;
		loginParams.deviceId = SharedPrefUtil.getDeviceId(SmsPhoneNumberUpdateActivity.this);

		// Either error path closes the dialog and leaves the user on step 3 with the fields as
		// typed.
		api.smsRegister(params, new APIManager.ApiCallback<BaseResponse>()
		{
			@Override
			public void onError(String errorCode, String message)
			{
				cancelAccessDialog();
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
						cancelAccessDialog();
						if (!StringUtils.isEmpty(message)) {
							ToastUtils.showShort(message);
						}
					}

					@Override
					public void onSucceed(BaseResponse<AccessTokenResponse> response)
					{
						cancelAccessDialog();

						Intent intent = new Intent(SmsPhoneNumberUpdateActivity.this, IntroActivity.class);
						startActivity(intent);
						finishAffinity();
					}
				});
			}
		});
	}

	/**
	 * Step 1: asks the server to send a code to the typed number, then starts step 2 with the
	 * returned code id. This instance stays in the back stack below the next step.
	 */
	private void requestSecurityCode()
	{
		showAccessDialog(this, getString(R.string.webview_connecting_dialog_title), getString(R.string.webview_connecting_dialog_message));

		SmsSecurityCodeRequest.RequestSecurityCode params = new SmsSecurityCodeRequest.RequestSecurityCode();
		params.phoneNumber = phoneNumber;
		params.type = typeId;

		APIManager api = new APIManager(this);

		api.smsRequestSecurityCode(params, new APIManager.ApiCallback<BaseResponse<SmsSecurityCodeResponse>>()
		{
			@Override
			public void onError(String errorCode, String message)
			{
				cancelAccessDialog();
				if (!StringUtils.isEmpty(message)) {
					ToastUtils.showShort(message);
				}
			}

			@Override
			public void onSucceed(BaseResponse<SmsSecurityCodeResponse> response)
			{
				cancelAccessDialog();

				securityCodeId = response.data.securityCodeId;

				Intent intent = new Intent(getContext(), SmsPhoneNumberUpdateActivity.class);
				// stepNo is 1 here, so the next instance opens at step 2.
				intent.putExtra(BUNDLE_STEP_NO, stepNo + 1);
				intent.putExtra(BUNDLE_TYPE_ID, typeId);
				intent.putExtra(BUNDLE_PHONE_NUMBER, phoneNumber);
				intent.putExtra(BUNDLE_SECURITY_CODE_ID, securityCodeId);
				startActivity(intent);
			}
		});
	}

	/**
	 * Sends the same request as requestSecurityCode but stays on the current screen. The new code
	 * id replaces the old one, and the typed code is cleared so an old code is not sent against
	 * the new id.
	 */
	private void resendSecurityCode()
	{
		showAccessDialog(this, getString(R.string.webview_connecting_dialog_title), getString(R.string.webview_connecting_dialog_message));

		SmsSecurityCodeRequest.RequestSecurityCode params = new SmsSecurityCodeRequest.RequestSecurityCode();
		params.phoneNumber = phoneNumber;
		params.type = typeId;

		APIManager api = new APIManager(this);

		api.smsRequestSecurityCode(params, new APIManager.ApiCallback<BaseResponse<SmsSecurityCodeResponse>>()
		{
			@Override
			public void onError(String errorCode, String message)
			{
				cancelAccessDialog();
				if (!StringUtils.isEmpty(message)) {
					ToastUtils.showShort(message);
				}
			}

			@Override
			public void onSucceed(BaseResponse<SmsSecurityCodeResponse> response)
			{
				cancelAccessDialog();

				securityCodeId = response.data.securityCodeId;
				securityCode = null;
				securityCodeField.setText("");
			}
		});
	}

	/**
	 * Step 3 for any type other than 1. On success it shows reset_password_completed and returns
	 * to IntroActivity, closing this activity and those below it.
	 */
	private void resetPassword()
	{
		showAccessDialog(this, getString(R.string.webview_connecting_dialog_title), getString(R.string.webview_connecting_dialog_message));

		SmsUpdateRequest params = new SmsUpdateRequest();
		params.securityCodeId = securityCodeId;
		params.password = password.trim();

		APIManager api = new APIManager(this);

		api.smsResetPassword(params, new APIManager.ApiCallback<BaseResponse>()
		{
			@Override
			public void onError(String errorCode, String message)
			{
				cancelAccessDialog();
				if (!StringUtils.isEmpty(message)) {
					ToastUtils.showShort(message);
				}
			}

			@Override
			public void onSucceed(BaseResponse response)
			{
				cancelAccessDialog();
				Toast.makeText(SmsPhoneNumberUpdateActivity.this, getString(R.string.reset_password_completed), Toast.LENGTH_SHORT).show();

				Intent intent = new Intent(SmsPhoneNumberUpdateActivity.this, IntroActivity.class);
				startActivity(intent);
				finishAffinity();
			}
		});
	}

	/**
	 * Does nothing unless the dialog is showing, so calling it when no dialog is open has no
	 * effect.
	 */
	public void cancelAccessDialog()
	{
		if (mAccessDialog != null && mAccessDialog.isShowing()) {
			mAccessDialog.cancel();
			mAccessDialog = null;
		}
	}

	@Override
	protected String getScreenName()
	{
		Intent intent = getIntent();

		Integer screenTypeId = intent.getIntExtra(SmsPhoneNumberUpdateActivity.BUNDLE_TYPE_ID, 1);
		Integer screenStepNo = intent.getIntExtra(SmsPhoneNumberUpdateActivity.BUNDLE_STEP_NO, 1);

		super.getScreenName();
		// With the default extras this yields "LIN011"; type 1 at step 2 gives "LIN012".
		return String.format(Locale.US, "LIN0%d%d", screenTypeId, screenStepNo);
	}

	@Override
	protected void init()
	{
		super.init();

		topCenterTitle(R.drawable.logo, null);
		topLeftBackTitle("");

		phoneNumberField = findViewById(R.id.enter_phone_number);
		viewPhoneNumber = findViewById(R.id.view_phone_number);
		securityCodeField = findViewById(R.id.enter_security_code);
		passwordField = findViewById(R.id.enter_password);

		passwordConfirmField = findViewById(R.id.enter_password_confirm);

		View layoutEnterPhoneNumber = findViewById(R.id.enter_phone_number_layout);
		View layoutViewPhoneNumber = findViewById(R.id.view_phone_number_layout);
		View layoutSecurityCode = findViewById(R.id.enter_security_code_layout);
		View layoutEnterPassword = findViewById(R.id.enter_password_layout);

		View btnNext = findViewById(R.id.btn_next);
		btnNext.setOnClickListener(this);

		View btnSubmit = findViewById(R.id.btn_submit);
		btnSubmit.setOnClickListener(this);

		View btnResendSecurityCode = findViewById(R.id.btn_resend_sms);
		btnResendSecurityCode.setOnClickListener(this);

		// Step 1 shows only the phone-number entry and Next. Step 2 shows the number read-only
		// with the code entry. Step 3 swaps the code entry for the password fields and Submit. Any
		// other step keeps the visibility set in the layout.
		switch (stepNo)
		{
			case 1:
				layoutEnterPhoneNumber.setVisibility(View.VISIBLE);
				layoutViewPhoneNumber.setVisibility(View.GONE);
				layoutSecurityCode.setVisibility(View.GONE);
				layoutEnterPassword.setVisibility(View.GONE);
				btnNext.setVisibility(View.VISIBLE);
				btnSubmit.setVisibility(View.GONE);
				break;

			case 2:
				layoutEnterPhoneNumber.setVisibility(View.GONE);
				layoutViewPhoneNumber.setVisibility(View.VISIBLE);
				layoutSecurityCode.setVisibility(View.VISIBLE);
				layoutEnterPassword.setVisibility(View.GONE);
				btnNext.setVisibility(View.VISIBLE);
				btnSubmit.setVisibility(View.GONE);
				break;

			case 3:
				layoutEnterPhoneNumber.setVisibility(View.GONE);
				layoutViewPhoneNumber.setVisibility(View.VISIBLE);
				layoutSecurityCode.setVisibility(View.GONE);
				layoutEnterPassword.setVisibility(View.VISIBLE);
				btnNext.setVisibility(View.GONE);
				btnSubmit.setVisibility(View.VISIBLE);
				break;
		}

		// The hidden phone field is filled too because sendNext reads phoneNumber back from it at
		// every step; without this, steps 2 and 3 would overwrite phoneNumber with whatever that
		// hidden field holds.
		phoneNumberField.setText(phoneNumber);
		viewPhoneNumber.setText(Utils.formatPhoneNumber(phoneNumber));
	}

	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
			case R.id.btn_next:
			// Next and Submit share one handler; sendNext chooses the action from stepNo.
			case R.id.btn_submit:
				sendNext();
				break;

			case R.id.btn_resend_sms:
				resendSecurityCode();
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();

		// Extras are read before setContentView and init because init switches on stepNo, and
		// unboxing a null Integer there would throw.
		typeId = intent.getIntExtra(BUNDLE_TYPE_ID, 1);
		stepNo = intent.getIntExtra(BUNDLE_STEP_NO, 1);
		phoneNumber = intent.getStringExtra(BUNDLE_PHONE_NUMBER);
		securityCodeId = intent.getStringExtra(BUNDLE_SECURITY_CODE_ID);

		// The type picks the layout (1 registers, any other type resets the password); both
		// layouts must hold every view id that init() uses without a null check.
		switch (typeId)
		{
			case 1:
				setContentView(R.layout.activity_register_phone_number);
				break;

			default:
				setContentView(R.layout.activity_reset_password);
				break;
		}

		init();
	}

	/**
	 * Reads all four fields at every step but validates only what the current step needs, stopping
	 * at the first failure with a toast. Only after that does it dispatch the step's request.
	 */
	private void sendNext()
	{
		View btnNext = findViewById(R.id.btn_next);

		phoneNumber = phoneNumberField.getText().toString();
		securityCode = securityCodeField.getText().toString();
		password = passwordField.getText().toString();
		String passwordConfirm = passwordConfirmField.getText().toString();

		if (stepNo == 1) {
			if (!Validator.isPhoneNumber(phoneNumber)) {
				Toast.makeText(this, getString(R.string.email_input), Toast.LENGTH_SHORT).show();
				return;
			}
		} else if (stepNo == 2) {
			if (!Validator.isSecurityCode(securityCode)) {
				Toast.makeText(this, getString(R.string.verification_code_description), Toast.LENGTH_SHORT).show();
				return;
			}
		} else if (stepNo == 3) {
			// Step 3 rejects an empty password, then a confirmation that differs. For example,
			// "abcd" and "abcd " count as different because equals compares the raw text before
			// any trimming.
			if (Utils.isNull(password)) {
				Toast.makeText(this, getString(R.string.enter_password), Toast.LENGTH_SHORT).show();
				return;
			}
			if (!password.equals(passwordConfirm)) {
				Toast.makeText(this, getString(R.string.passwords_do_not_match), Toast.LENGTH_SHORT).show();
				return;
			}
		}

		switch (stepNo)
		{
			case 1:
				requestSecurityCode();
				break;

			case 2:
				testSecurityCode();
				break;

			case 3:

				switch (typeId)
				{
					case 1:
						register();
						break;

					default:
						resetPassword();
						break;
				}

				break;
		}
	}

	/**
	 * Step 2: sends the phone number, code id and typed code. On success it starts step 3 with the
	 * same code id, which the password request later needs.
	 */
	private void testSecurityCode()
	{
		showAccessDialog(this, getString(R.string.webview_connecting_dialog_title), getString(R.string.webview_connecting_dialog_message));

		SmsSecurityCodeRequest.TestSecurityCode params = new SmsSecurityCodeRequest.TestSecurityCode();
		params.phoneNumber = phoneNumber;
		params.securityCodeId = securityCodeId;
		params.securityCode = securityCode;

		APIManager api = new APIManager(this);

		api.smsTestSecurityCode(params, new APIManager.ApiCallback<BaseResponse>()
		{
			@Override
			public void onError(String errorCode, String message)
			{
				cancelAccessDialog();
				if (!StringUtils.isEmpty(message)) {
					ToastUtils.showShort(message);
				}
			}

			@Override
			public void onSucceed(BaseResponse response)
			{
				cancelAccessDialog();

				Intent intent = new Intent(getContext(), SmsPhoneNumberUpdateActivity.class);
				intent.putExtra(BUNDLE_STEP_NO, stepNo + 1);
				intent.putExtra(BUNDLE_TYPE_ID, typeId);
				intent.putExtra(BUNDLE_PHONE_NUMBER, phoneNumber);
				intent.putExtra(BUNDLE_SECURITY_CODE_ID, securityCodeId);
				startActivity(intent);
			}
		});
	}

	/**
	 * Returns early while a dialog is showing, so overlapping requests share one dialog. The key
	 * listener consumes every key: back closes the dialog and finishes this activity, and other
	 * keys are ignored.
	 */
	public void showAccessDialog(Context context, String title, String msg) {
		if (mAccessDialog != null && mAccessDialog.isShowing())
			return;

		mAccessDialog = ProgressDialogUtil2.makeProgressDialog(context, title, msg, false);
		mAccessDialog.setOnKeyListener(new Dialog.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
								 KeyEvent event) {
				switch (keyCode) {
					case KeyEvent.KEYCODE_BACK:
						cancelAccessDialog();
						finish();
						break;
					default:
						break;
				}

				return true;

			}
		});
		mAccessDialog.show();
	}
}
