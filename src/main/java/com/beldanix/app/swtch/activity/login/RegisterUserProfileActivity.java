/*
 * Reuses the profile-edit screen from ProfileEditBaseActivity as a registration form. init hides
 * the password-change button and the user-id rows, shows the save button, and adds one baby entry
 * before hiding the add button. getProfile only builds the views instead of loading a profile. The
 * save button opens savePopup, and a saved profile closes the screen.
 */
package com.beldanix.app.swtch.activity.login;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.beldanix.app.swtch.R;
import com.beldanix.app.swtch.activity.myprofile.ProfileEditBaseActivity;

public class RegisterUserProfileActivity extends ProfileEditBaseActivity
{
	private static final String TAG = RegisterUserProfileActivity.class.getSimpleName();

	private Button btnPwChange = null;
	private TextView btnSave = null;

	@Override
	protected void init()
	{
		super.init();

		btnPwChange = findViewById(R.id.btn_pw_change);
		btnPwChange.setVisibility(View.GONE);

		btnSave = findViewById(R.id.btn_save);
		if (btnSave != null) {
			btnSave.setVisibility(View.VISIBLE);
			btnSave.setOnClickListener(this);
		}

		findViewById(R.id.layout_user_id).setVisibility(View.GONE);
		findViewById(R.id.layout_user_id_label).setVisibility(View.GONE);

		addBaby();

		((Button) findViewById(R.id.add_baby_btn)).setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.btn_save) {
			savePopup();
		} else {
			// Any other click keeps the base class behaviour.
			super.onClick(v);
		}
	}

	@Override
	protected void getProfile() {
		createViewSetting();
	}

	@Override
	protected void profileSaved() {
		finish();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		topCenterTitleString(R.string.my_profile);
	}
}
