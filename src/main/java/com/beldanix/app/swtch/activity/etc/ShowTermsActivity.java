/*
 * Shows the terms page bundled in the app's assets in a web view. The top back button and the Back
 * key both close the screen.
 */
package com.beldanix.app.swtch.activity.etc;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.beldanix.app.swtch.R;
import com.beldanix.app.swtch.activity.main.WebViewBaseActivity;

public class ShowTermsActivity extends WebViewBaseActivity {

	private View btnBack;

	public static String LOCAL_DOMAIN = "file:///android_asset/html/";

	@Override
	protected void init() {
		isAllowAccessFromFileURLs = true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		origin = LOCAL_DOMAIN;
		initialURL = getString(R.string.html_terms);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// Back is routed through the top button, which finishes the screen. callOnClick
				// reports true when a listener is set, as setView does.
				return btnBack.callOnClick();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void setView() {
		setContentView(R.layout.activity_show_terms);

		btnBack = findViewById(R.id.btn_top_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}
}
