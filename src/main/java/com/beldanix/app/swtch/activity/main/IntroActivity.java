/*
 * Picks the first screen to show and runs its checks again each time the activity resumes. In
 * order it checks the tutorial flag, then the terms flag (only for the CH location), then the
 * login state, and sends the user to the first screen whose check fails. A logged-in user's
 * profile is fetched next, and the baby list is requested only after that succeeds. Only when both
 * calls succeed and at least one baby exists are the user and baby data cached and TopActivity
 * opened. Any failure along the way leads to profile registration, login selection or a toast.
 * onCreate separately resets a "later" flag in its own preferences file.
 */
package com.beldanix.app.swtch.activity.main;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.blankj.utilcode.util.ToastUtils;
import com.blankj.utilcode.util.StringUtils;
import com.beldanix.app.swtch.R;
import com.beldanix.app.swtch.Settings;
import com.beldanix.app.swtch.activity.etc.TermsActivity;
import com.beldanix.app.swtch.activity.etc.TutorialActivity;
import com.beldanix.app.swtch.activity.login.LoginSelectActivity;
import com.beldanix.app.swtch.activity.login.RegisterUserProfileActivity;
import com.beldanix.app.swtch.data.net.APIManager;
import com.beldanix.app.swtch.data.net.model.BabyListResponse;
import com.beldanix.app.swtch.data.net.model.BaseResponse;
import com.beldanix.app.swtch.data.net.model.Types;
import com.beldanix.app.swtch.data.net.model.UserProfileResponse;
import com.beldanix.app.swtch.utils.SharedPrefUtil;

public class IntroActivity extends GAActivity {
    private static final String TAG = IntroActivity.class.getSimpleName();

    protected void init() {
        // Both flags default to false when missing, so a fresh install goes to the tutorial before
        // anything else.
        SharedPreferences pref = getSharedPreferences("pigeon_app", MODE_PRIVATE);
        boolean isTutorialShown = pref.getBoolean("is_tutorial_shown", false);
        if (!isTutorialShown) {
            Log.d(TAG, "is_tutorial_show=false");
            moveActivity(TutorialActivity.class);
            return;
        }

        // The terms check applies only to the CH location; every other location goes straight on
        // to the login check.
        if (Settings.appLocation.equals(Types.Location.LOCATION_CH)) {
            boolean isAgreed = pref.getBoolean("is_agreed", false);
            if (!isAgreed) {
                Log.d(TAG, "is_agreed=false");
                moveActivity(TermsActivity.class);
                return;
            }
        }

        /**
         * 로그인 상태가 아닌 경우에는 첫 로그인 화면으로 이동.
         */
        if (SharedPrefUtil.isLoggedIn() == false) {
            // Without a login there is no token for the profile request, so routing stops here.
            Log.d(TAG, "access token not exists");
            moveActivity(LoginSelectActivity.class);
            return;
        }

        // The calls are nested: the baby request starts only from the profile success callback,
        // and profileResponse is captured for use once the babies arrive.
        final APIManager api = new APIManager(this);
        api.getProfile(new APIManager.ApiCallback<BaseResponse<UserProfileResponse>>() {
            @Override
            public void onError(String errorCode, String errorMessage) {
                // Two specific error codes send the user to profile registration, and one other
                // code sends them back to login selection.
                if (errorCode.equals("200020001") || errorCode.equals("200020022")) {
                    moveActivity(RegisterUserProfileActivity.class);
                    return;
                }

                if (errorCode.equals("200010209")) {
                    moveActivity(LoginSelectActivity.class);
                    return;
                }


                // For any other code, a non-null message only shows a toast (nothing if it is
                // empty) and routing stops on this screen. Only a null message continues to
                // TopActivity.
                if (errorMessage != null) {
                    if (!StringUtils.isEmpty(errorMessage)) {
                        ToastUtils.showShort(errorMessage);
                    }
                } else {
                    moveActivity(TopActivity.class);
                }
            }

            @Override
            public void onSucceed(final BaseResponse<UserProfileResponse> profileResponse) {
                api.getBabies(new APIManager.ApiCallback<BaseResponse<BabyListResponse>>() {
                    @Override
                    public void onError(String errorCode, String errorMessage) {
                        // Any baby-list error ends at profile registration, after a toast when a
                        // message is present.
                        if (!StringUtils.isEmpty(errorMessage)) {
                            ToastUtils.showShort(errorMessage);
                        }
                        moveActivity(RegisterUserProfileActivity.class);
                    }

                    @Override
                    public void onSucceed(final BaseResponse<BabyListResponse> babyListResponse) {
                        // The null check comes first, so the baby list is read only when data
                        // exists; an empty list also counts as having no profile yet.
                        if (babyListResponse.data == null ||
                                babyListResponse.data.babies.size() <= 0) {
                            moveActivity(RegisterUserProfileActivity.class);
                            return;
                        }

                        // User and baby data are cached only here, after both requests succeed.
                        SharedPrefUtil.setUserInfo(IntroActivity.this, new SharedPrefUtil.UserInfo(profileResponse.data));
                        SharedPrefUtil.setBabyInfoList(IntroActivity.this, babyListResponse);
                        moveActivity(TopActivity.class);
                        // Only this route finishes IntroActivity. The other routes leave it
                        // underneath, and coming back to it runs init() again.
                        finish();
                    }
                });

            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        // The "later" flag lives in its own preferences file and is set to false on every
        // creation. commit() writes the change synchronously, and apply() then queues the same
        // edits again.
        SharedPreferences spf = getSharedPreferences("later", MODE_PRIVATE);
        SharedPreferences.Editor editor = spf.edit();
        editor.putBoolean("later", false);
        editor.commit();
        editor.apply();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A re-delivered intent is only logged; getIntent() is not replaced, so callerActivity
        // keeps its first-launch value.
        super.onNewIntent(intent);
        Log.d(TAG, "onNewIntent");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Routing runs on every resume, after the analytics start event, so returning from the
        // tutorial, terms or login re-checks the whole chain.
        init();
    }
}
