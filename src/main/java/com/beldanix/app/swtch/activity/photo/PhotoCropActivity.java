/*
 * Shows a crop screen for the image file named in the "path" extra, in scale mode when "mode" is
 * 200 and free mode otherwise. OK asks the CropView for the cropped image asynchronously and
 * returns its path with RESULT_OK, rotate turns the image, and cancel returns RESULT_CANCELED;
 * both exits use a fade.
 */
package com.beldanix.app.swtch.activity.photo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.beldanix.app.swtch.R;
import com.beldanix.app.swtch.activity.main.GAActivity;

public class PhotoCropActivity extends GAActivity implements View.OnClickListener{
    private CropView cropView = null;
    private String path = null;
    private int mode = 0;
	private Dialog progress = null;
	
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	
	@Override
	public void onClick(View v) {
		switch ( v.getId() ) {
		case R.id.ok:
			// The dialog is created once and reused, and the isShowing check keeps repeated OK
			// presses from showing it again.
			if(progress == null)
				progress = new CropProgress(this);
			if(!progress.isShowing())
				progress.show();
			
			cropView.getCropUri(new CropView.ImagePathCallBack() {
				
				@Override
				public void onResult(String imgPath) {
					progress.dismiss();
					// The launching intent is returned, so the caller's extras come back with
					// "path" replaced by the cropped image's path.
					Intent intent = getIntent();
					intent.putExtra("path", imgPath);
					setResult(Activity.RESULT_OK, intent);
					System.gc();
					finish();
				}

			});
			break;
		case R.id.rotate:
			cropView.rotate();
			break;
		case R.id.cancel:
			setResult(Activity.RESULT_CANCELED, getIntent());
			System.gc();
			finish();
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.crop_layout);
		cropView = findViewById(R.id.cropView);
		path = getIntent().getExtras().getString("path");
		Log.d("path", path+"");
		Log.d("path", "여기입니다.!!!!!!!");
		// A missing "mode" defaults to 200, which selects scale mode; the picker's default of 100
		// selects free mode.
		mode = getIntent().getExtras().getInt("mode", 200);
		if(mode == 200)
			cropView.initModeScale();
		else
			cropView.initModeFree();
		
		cropView.setImage(path);
		
		findViewById(R.id.ok).setOnClickListener(this);
		findViewById(R.id.cancel).setOnClickListener(this);
		findViewById(R.id.rotate).setOnClickListener(this);
	}

	
}
