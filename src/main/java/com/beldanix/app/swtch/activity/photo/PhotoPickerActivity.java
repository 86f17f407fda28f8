/*
 * Acts as an invisible go-between: callers start it through a takeFrom helper with a source type
 * and crop mode, onCreate opens the camera or the gallery, and onActivityResult turns the chosen
 * image into a file path and starts PhotoCropActivity with that path and mode. The crop screen's
 * result intent is then handed back unchanged to the original caller. Any non-OK result ends the
 * screen without setting a result of its own.
 */
package com.beldanix.app.swtch.activity.photo;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.beldanix.app.swtch.activity.main.GAActivity;

public class PhotoPickerActivity extends GAActivity{
	
	public static final String EXTRAS_KEY = "type";
	public static final String EXTRAS_CAMERA = "camera";
	public static final String EXTRAS_GALLERY = "gallery";
	public static final int PICK_FROM_CAMERA = 0;
	public static final int PICK_FROM_GALLERY = 1;
	public static final int PICK_FROM_CROP = 2;

	/**
	 * Default used when the intent carries no "mode"; onCreate overwrites it before any result can
	 * arrive.
	 */
	private int cropMode = 100; 
	
	/**
	 * The caller gets PICK_FROM_CAMERA as its request code, with the crop screen's intent whose
	 * "path" extra holds the cropped file.
	 */
	public static void takeFromCamera ( Activity activity, int mode ) {
		Intent i = new Intent(activity, PhotoPickerActivity.class);
		i.putExtra(EXTRAS_KEY, EXTRAS_CAMERA);
		i.putExtra("mode", mode);
		activity.startActivityForResult(i, PICK_FROM_CAMERA);
	}
	
	public static void takeFromCamera ( Fragment fragment, int mode ) {
		Intent i = new Intent(fragment.getActivity(), PhotoPickerActivity.class);
		i.putExtra(EXTRAS_KEY, EXTRAS_CAMERA);
		i.putExtra("mode", mode);
		fragment.startActivityForResult(i, PICK_FROM_CAMERA);
	}
	
	/**
	 * As with the camera helpers, but the caller sees request code PICK_FROM_GALLERY.
	 */
	public static void takeFromGallery ( Activity activity, int mode ) {
		Intent i = new Intent(activity, PhotoPickerActivity.class);
		i.putExtra(EXTRAS_KEY, EXTRAS_GALLERY);
		i.putExtra("mode", mode);
		activity.startActivityForResult(i, PICK_FROM_GALLERY);
	}
	
	public static void takeFromGallery ( Fragment fragment, int mode ) {
		Intent i = new Intent(fragment.getActivity(), PhotoPickerActivity.class);
		i.putExtra(EXTRAS_KEY, EXTRAS_GALLERY);
		i.putExtra("mode", mode);
		fragment.startActivityForResult(i, PICK_FROM_GALLERY);
	}
	
	/**
	 * The mode is passed through unchanged; the crop screen treats 200 as scale mode and any other
	 * value as free mode.
	 */
	private void takeFromCrop( final String path, int mode ) { 
		Intent i = new Intent(this, PhotoCropActivity.class);
		i.putExtra("path", path);
		i.putExtra("mode", mode);
		startActivityForResult(i, PICK_FROM_CROP);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Covers the camera, the gallery and the crop alike, so backing out at any step returns
		// the default cancelled result to the caller.
		if(resultCode != Activity.RESULT_OK) {
			finish();
			return;
		}
		switch(requestCode){
		case PICK_FROM_CAMERA:
			// The capture intent has no output URI, so the last row of the external image store,
			// sorted by the time it was added, is used as the new photo.
			Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;;
			Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.DATA}, null, null, MediaStore.Images.ImageColumns.DATE_ADDED);
			if( cursor != null && cursor.moveToLast() ){
				// Column 0 is the DATA column, the image's file path.
				String imgPath = cursor.getString( 0 );
				cursor.close();
				takeFromCrop(imgPath, cropMode);
			} else if ( cursor != null ) {
				cursor.close();
			}
			break;
		case PICK_FROM_GALLERY:
			// The returned content URI is queried for all its columns, and the DATA value of the
			// first row is used as the file path.
			Uri galleryUri = data.getData();
			Cursor galleryCursor = getContentResolver().query(galleryUri, null, null, null, null);
			if ( galleryCursor.moveToNext() ) {
				takeFromCrop(galleryCursor.getString(galleryCursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA)), cropMode);
			}
			galleryCursor.close();
			break;
		case PICK_FROM_CROP:
			// Passing the crop intent through lets the caller read "path" directly from its own
			// result.
			setResult(resultCode, data);
			finish();
			break;
		}
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final String type = getIntent().getStringExtra(EXTRAS_KEY);
		cropMode = getIntent().getIntExtra("mode", 100);
		// A screen recreated while the camera or gallery is open waits for that one's result.
		if ( savedInstanceState != null ) {
			return;
		}
		// The type comes from the takeFrom helpers; a value matching neither constant launches
		// nothing.
		if ( type.equals(EXTRAS_CAMERA) ) {
			Intent i = new Intent("android.media.action.IMAGE_CAPTURE");
			startActivityForResult(i, PICK_FROM_CAMERA);
		}
		else if ( type.equals(EXTRAS_GALLERY) ) {
			Intent i = new Intent(Intent.ACTION_PICK);
			// Limits the picker to image content.
			i.setType(MediaStore.Images.Media.CONTENT_TYPE);
			startActivityForResult(i, PICK_FROM_GALLERY);
		}
	}
	
}
