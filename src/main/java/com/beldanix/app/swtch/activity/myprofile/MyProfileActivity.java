/*
 * Shows the user's own profile for editing on top of ProfileEditBaseActivity, adding a
 * password-change button that opens PwChangeActivity and a save button that calls savePopup.
 * Saving goes through saveUserInfo, which sends the filled UserProfileRequest to
 * APIManager.updateProfile, and profileSaved closes the screen. After the base class fills the
 * views in viewSetting, the screen scrolls to the baby whose id came in the EXTRA_INITIAL_BABY_ID
 * intent extra.
 */
package com.beldanix.app.swtch.activity.myprofile;

import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.beldanix.app.swtch.R;
import com.beldanix.app.swtch.data.net.APIManager;
import com.beldanix.app.swtch.data.net.model.BabyListResponse;
import com.beldanix.app.swtch.data.net.model.BaseResponse;
import com.beldanix.app.swtch.data.net.model.UserProfileRequest;
import com.beldanix.app.swtch.data.net.model.UserProfileResponse;

public class MyProfileActivity extends ProfileEditBaseActivity {
    private static final String TAG = MyProfileActivity.class.getSimpleName();
    public static final String EXTRA_INITIAL_BABY_ID = "babyId";

    private Button btnPwChange = null;
    private TextView btnSave = null;

    /**
     * Does nothing unless contentView is a ScrollView. Each group in babyLayouts whose babyId
     * equals the given id is a match. A null argument never matches, because equals(null) is
     * false, so no scroll happens. The target is the top of the matched group's photo button,
     * measured from the scroll view's content.
     */
    private void scrollToBaby(String babyId) {
        if((contentView instanceof ScrollView)) {
            ScrollView scrollView = (ScrollView)contentView;

            for (int i=0;i<babyLayouts.size();i++) {
                ProfileEditBaseActivity.BabyViewGroup babyViewGroup = babyLayouts.get(i);
                if (babyViewGroup.babyId !=null &&babyViewGroup.babyId.equals(babyId)) {
                    View photoView = babyViewGroup.btnPhoto;
                    ViewParent parent = photoView.getParent();
                    int offset = 0;
                    // Sum the offsets of each ancestor up to the content view
                    while (parent!=null && parent!=contentView) {
                        // Each step asks the current parent where the child's visible rectangle
                        // sits in the parent's coordinates and adds its top, then moves one level
                        // up. For example, tops of 120 and 340 give an offset of 460. The loop
                        // stops at contentView or when there is no further parent.
                        Rect rect = new Rect(0,0,0,0);
                        parent.getChildVisibleRect(photoView, rect, new Point(0,0));
                        offset+=rect.top;
                        photoView = (View)photoView.getParent();
                        parent = photoView.getParent();
                        Log.d(TAG, "offset from parent:"+rect.top);
                    }

                    scrollView.smoothScrollTo(0, offset);
                    Log.d(TAG, "scrollTo:"+offset);

                }
            }

        }
    }

    @Override
    protected void profileSaved() {
        finish();
    }

    @Override
    protected void init() {
        super.init();
        btnPwChange = findViewById(R.id.btn_pw_change);
        // Each button is wired only when the layout contains it, so a layout without one still
        // initialises.
        if (null!=btnPwChange) {
            btnPwChange.setOnClickListener(this);
        }

        btnSave = findViewById(R.id.btn_save);
        if (null!=btnSave) {
            btnSave.setVisibility(View.VISIBLE);
            btnSave.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View view) {
        // The ids handled here come first, and every other click goes to the base class handler.
        switch (view.getId()) {
            case R.id.btn_pw_change:
                moveActivity(PwChangeActivity.class, null);
                break;

            case R.id.btn_save:
                savePopup();
                break;

            default:
                super.onClick(view);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        topCenterTitleString(R.string.my_profile);
    }

    @Override
    protected void saveUserInfo(APIManager.ApiCallback<BaseResponse> apiCallback) {
        APIManager apiManager = new APIManager(this);
        // getRequestObject fills the empty UserProfileRequest, and the caller's callback receives
        // the result of updateProfile.
        apiManager.updateProfile(getRequestObject(new UserProfileRequest()), apiCallback);
    }

    @Override
    protected void viewSetting(UserProfileResponse userProfileResponse, BaseResponse<BabyListResponse> babyListBaseResponse) {
        super.viewSetting(userProfileResponse, babyListBaseResponse);

        // getStringExtra returns null when the extra is absent, and then neither scroll attempt
        // below moves the view.
        String showBabyId = getIntent().getStringExtra(EXTRA_INITIAL_BABY_ID);
        // The Handler is bound to the current thread's looper, and this attempt runs 500 ms later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
               scrollToBaby(showBabyId);
            }
        }, 500);

        // runOnUiThread runs the scroll at once when already on the UI thread and otherwise queues
        // it, so the scroll is tried twice.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                scrollToBaby(showBabyId);
            }
        });
    }
}
