/*
 * Adds photo selection to screens that extend it. selectPhoto remembers the target button and
 * checks camera and storage permissions, asking for any that are missing. With all three granted,
 * a dialog offers gallery or camera through PickMediaManager. The picked path comes back through
 * pickMediaCallback and is sent to PhotoCropActivity. The cropped file's path returns in
 * onActivityResult, where an existing file is shown on the button and passed to the optional
 * listener, and a missing one triggers a popup.
 */
package com.beldanix.app.swtch.activity.main;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.beldanix.app.swtch.R;
import com.beldanix.app.swtch.activity.photo.PhotoCropActivity;
import com.beldanix.app.swtch.common.PickMediaManager;
import com.beldanix.app.swtch.common.dialog.ButtonDialog;
import com.beldanix.app.swtch.common.dialog.CommonDialog;
import com.beldanix.app.swtch.utils.SnackBarUtil;

import java.io.File;

public class PhotoSelectActivity extends BaseActivity implements PickMediaManager.PickMediaListener {
    private static final String TAG = PhotoSelectActivity.class.getSimpleName();

    /**
     * Request code that onRequestPermissionsResult matches to recognise this screen's own
     * permission request.
     */
    private static final int PERMISSION_REQUEST = 1000;

    /**
     * Set by selectPhoto; while it is null, registerPhoto only stores the file.
     */
    protected Button photoButton = null;
    protected File photoFile = null;

    /**
     * Optional; notified only after a crop returns a file that exists.
     */
    private OnSelectPhotoListener selectPhotoListener = null;

    /**
     * The top button picks from the gallery and the bottom one uses the camera. In both cases an
     * exception is printed and the dialog is dismissed anyway.
     */
    private void showPhotoSourceDialog() {
        final ButtonDialog dialog = new ButtonDialog(this);
        dialog.setOnBtnTopClicklistener(new ButtonDialog.OnBtnTopClicklistener() {
            @Override
            public void onBtnTopClick() {
                try {
                    PickMediaManager.getInstance().pickFromGallery(PhotoSelectActivity.this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dialog.dismiss();
            }
        });
        dialog.setOnBtnBottomClicklistener(new ButtonDialog.OnBtnBottomClicklistener() {
            @Override
            public void onBtnBottomClick() {
                try {
                    PickMediaManager.getInstance().pickFromCamera(PhotoSelectActivity.this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dialog.dismiss();
            }
        });

        dialog.showBtnTwoDialog(getString(R.string.gallery), getString(R.string.gallery), getString(R.string.camare));
    }

    /**
     * Shown when the crop result names a file that is not on disk; OK only closes the dialog.
     */
    private void fileNotFoundPopup() {
        final CommonDialog dialog = new CommonDialog(this);
        dialog.setOnOkClickListener(new CommonDialog.OnOkClickListener() {
            @Override
            public void OnOkClick() {
                dialog.dismiss();
            }
        });
        dialog.showDialog(getString(R.string.app_name), getString(R.string.file_not_found), null, getString(R.string.popup_btn_ok));
    }

    private void requestPermissionAndSelectPhoto() {
        int cameraPermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        int readStoragePermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        int writeStoragePermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // All three permissions must be granted. If any one is missing, a snackbar explains why
        // and all three are requested together.
        if (cameraPermission == PackageManager.PERMISSION_GRANTED &&
                readStoragePermission == PackageManager.PERMISSION_GRANTED &&
                writeStoragePermission == PackageManager.PERMISSION_GRANTED) {
            showPhotoSourceDialog();
        } else {
            SnackBarUtil.show(this, "相机、存储权限说明", "图片用于完善个人资料");

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    PERMISSION_REQUEST);
        }
    }

    public OnSelectPhotoListener getSelectPhotoListener() {
        return selectPhotoListener;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The "path" extra is read only for a successful crop result; other request codes are left
        // to the superclass.
        if (requestCode == REQUEST_CROP && resultCode == RESULT_OK) {
            // Example: if the crop returns a path that exists, the photo is set on the button and
            // then passed to the listener; if it does not exist, only the popup appears.
            String path = data.getStringExtra("path");
            File file = new File(path);
            if (file.exists()) {
                registerPhoto(file);
                if (selectPhotoListener != null)
                    selectPhotoListener.photoSelected(file);
            } else {
                fileNotFoundPopup();
            }
        }
    }

    @Override
    public void failPermissionGranted() {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST) {
            // The current permission state is checked again instead of reading grantResults. A
            // partial grant, such as camera only, takes the toast path and shows no dialog.
            int cameraPermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
            int readStoragePermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
            int writeStoragePermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (cameraPermission == PackageManager.PERMISSION_GRANTED &&
                    readStoragePermission == PackageManager.PERMISSION_GRANTED &&
                    writeStoragePermission == PackageManager.PERMISSION_GRANTED) {
                showPhotoSourceDialog();
            } else {
                Toast.makeText(this, getString(R.string.required_permission_not_allowed), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void pickMediaCallback(String path) {
        // Forwards the picked media path to the crop screen, whose result comes back through
        // onActivityResult as REQUEST_CROP.
        Intent intent = new Intent(this, PhotoCropActivity.class);
        intent.putExtra("path", path);
        startActivityForResult(intent, REQUEST_CROP);
    }

    protected void registerPhoto(final File file) {
        // The file is stored before the button check, so photoFile is updated even when no button
        // was given.
        this.photoFile = file;
        if (photoButton == null)
            return;

        if (photoFile != null) {
            // The decoded image replaces the button background and the label is cleared so it does
            // not cover the photo.
            Drawable img = Drawable.createFromPath(file.getAbsolutePath());
            photoButton.setBackground(img);
            photoButton.setText("");
        } else {
            // A null file resets the button to its default image and "select photo" label.
            photoButton.setBackgroundResource(R.drawable.btn_image);
            photoButton.setText(R.string.photo_select);
        }
    }

    protected void selectPhoto(Button button) {
        // The button is kept in a field because the photo comes back later, after permission,
        // picker and crop steps that all finish asynchronously.
        this.photoButton = button;
        requestPermissionAndSelectPhoto();
    }

    public void setSelectPhotoListener(OnSelectPhotoListener selectPhotoListener) {
        this.selectPhotoListener = selectPhotoListener;
    }

    /**
     * Called with the cropped file after it has been checked to exist and set on the button.
     */
    public interface OnSelectPhotoListener {
        void photoSelected(File file);
    }
}
