/*
 * Every screen that extends this base shares its font scaling, analytics, caller tracking and
 * navigation. onCreate scales fonts, starts analytics through the application, reads the caller's
 * class name from the launching intent and turns this class's simple name into a screen id.
 * onResume and onPause use that id to send matching start and end analytics events. onResume
 * relies on mScreenName having been set in onCreate. Each navigation helper puts the current class
 * name under EXTRA_CALLER_ACTIVITY, which the next screen's onCreate reads into callerActivity.
 */
package com.beldanix.app.swtch.activity.main;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.beldanix.app.swtch.LocalizedPigeonApp;
import com.beldanix.app.swtch.common.Constants;
import com.beldanix.app.swtch.widget.FixedSizeTextView;

public abstract class GAActivity extends AppCompatActivity {
    static final String TAG = "GAActivity";

    /**
     * 내가 뜨우게한 원본액라버티티의 이름을 가진다.
     */
    protected String callerActivity = null;

    /**
     * Screen id set once in onCreate from getScreenName() and sent with every resume and pause
     * analytics event; it stays null until onCreate has run.
     */
    private String mScreenName = null;


    /**
     * startActivity()후 finish()의 복합처리를 한다.
     */
    public void clearMoveActivity(Class<?> cls) {
        Intent intent = new Intent(this, cls);
        // CLEAR_TASK, which takes effect only with NEW_TASK, clears the task so cls starts as its
        // root. finish() then removes this activity, so Back does not return here.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        // The caller name is still passed even though this activity finishes right after, so the
        // new root screen can tell where it came from.
        intent.putExtra(Constants.EXTRA_CALLER_ACTIVITY, this.getClass().getName());
        startActivity(intent);
        // finish() must come after startActivity(): the intent is built from this activity as its
        // context.
        finish();
    }

    /**
     * 현재 액티비티 스크린명 가져오기
     */
    protected String getScreenName(){

        // Matching uses the unqualified class name, so a renamed activity silently falls to the
        // default branch.
        String strCurrActivityName = this.getClass().getSimpleName();
        // 매핑이 없으면 클래스명을 그대로 사용
        String strCurrActivityId = strCurrActivityName;


        // Each listed activity maps to a fixed id. For example "TopActivity" gives "MEN001", while
        // an unlisted name such as "IntroActivity" is returned unchanged as "IntroActivity".
        switch (strCurrActivityName) {
            case "TutorialActivity":
                strCurrActivityId = "BOT001";
                break;
            case "TermsActivity" :
                strCurrActivityId = "BOT002";
                break;
            case "QrReqActivity" :
                strCurrActivityId = "BOT003";
                break;
            case "LoginSelectActivity" :
                strCurrActivityId = "LIN001";
                break;
            case "SignUpActivity" :
                strCurrActivityId = "LIN002";
                break;
            case "LoginExternalAccountActivity" :
                strCurrActivityId = "LIN003";
                break;
            // These two cases fall through to one id, so analytics reports both login screens as
            // LIN004.
            case "LoginActivity" :
            case "PhoneNumberLoginActivity" :
                strCurrActivityId = "LIN004";
                break;
            case "RegisterUserProfileActivity" :
                strCurrActivityId = "LIN005";
                break;
            case "TopActivity" :
                strCurrActivityId = "MEN001";
                break;
            case "PumpingActivity" :
                strCurrActivityId = "MLK001";
                break;
            case "HistoryActivity" :
                strCurrActivityId = "MLK002";
                break;
            case "HistoryChartActivity" :
                strCurrActivityId = "MLK003";
                break;
            case "RecordActivity" :
                strCurrActivityId = "MLK004";
                break;
            case "MySettingActivity" :
                strCurrActivityId = "MKL005";
                break;
            case "InventoryActivity" :
                strCurrActivityId = "MKL006";
                break;
            case "HistoryDetailActivity" :
                strCurrActivityId = "MLK007";
                break;
            case "HistoryListActivity" :
                strCurrActivityId = "MLK008";
                break;
            case "GalleryEditActivity" :
                strCurrActivityId = "PHT001";
                break;
            case "PlaySlideshowActivity" :
                strCurrActivityId = "PHT005";
                break;
            case "BreastHistoryActivity" :
                strCurrActivityId = "BRS002";
                break;
            case "BreastHistoryDetailActivity" :
                strCurrActivityId = "BRS003";
                break;
            case "BottleHistoryActivity" :
                strCurrActivityId = "BTL002";
                break;
            case "BottleChartActivity" :
                strCurrActivityId = "BTL003";
                break;
            case "BottleHistoryDetailActivity" :
                strCurrActivityId = "BTL004";
                break;
            case "BottleListActivity" :
                strCurrActivityId = "BTL006";
                break;
            case "GrowthViewActivity" :
                strCurrActivityId = "GRW002";
                break;
            case "GrowthListActivity" :
                strCurrActivityId = "GRW003";
                break;
            case "GrowthListDetailActivity" :
                strCurrActivityId = "GRW004";
                break;
            case "MyProfileActivity" :
                strCurrActivityId = "PRF001";
                break;
            case "PwChangeActivity" :
                strCurrActivityId = "PRF002";
                break;
            case "DeviceTypeActivity" :
                strCurrActivityId = "DEV002";
                break;
            case "DeviceRegistrationActivity" :
                strCurrActivityId = "DEV003";
                break;
            case "FaqActivity" :
                strCurrActivityId = "INF001";
                break;
            case "InfoActivity" :
                strCurrActivityId = "INF002";
                break;
            case "ColumnActivity" :
                strCurrActivityId = "INF004";
                break;
            case "LicenceInfoActivity" :
                strCurrActivityId = "INF006";
                break;
            case "AlarmActivity":
                strCurrActivityId = "MSC001";
                break;
            case "AlarmCreateActivity":
                strCurrActivityId = "MSC002";
                break;


            case "ShowTermsActivity" :
                strCurrActivityId = "INF007";
                break;
            // The default keeps the class name assigned before the switch, so every activity gets
            // a non-null screen name.
            default:
                break;
        }

        return strCurrActivityId;
    }

    /**
     * 액티비티 이동
     */
    public void moveActivity(Class<?> cls, Bundle bundle) {
        // SINGLE_TOP with CLEAR_TOP reuses an instance of cls that is already in the task.
        // Activities above it are removed and that instance gets the intent through onNewIntent
        // instead of being recreated.
        Intent intent = new Intent(this, cls);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The bundle travels as one nested extra under BUNDLE_KEY, so receivers must unwrap it
        // with that key; a null bundle adds no key at all.
        if (bundle != null)
            intent.putExtra(Constants.BUNDLE_KEY, bundle);
        intent.putExtra(Constants.EXTRA_CALLER_ACTIVITY, this.getClass().getName());
        startActivity(intent);
    }


    /**
     * 액티비티 이동
     */
    public void startActivity(Class<?> cls, Bundle bundle) {
        // Unlike moveActivity(Class, Bundle), this sets no flags, so the launch follows the
        // target's declared launch mode. It still nests the bundle under BUNDLE_KEY.
        Intent intent = new Intent(this, cls);
        if (bundle != null) {
            intent.putExtra(Constants.BUNDLE_KEY, bundle);
        }
        intent.putExtra(Constants.EXTRA_CALLER_ACTIVITY, this.getClass().getName());
        startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Font 크기 조절
        FixedSizeTextView.InitScale(this);

        ((LocalizedPigeonApp) getApplication()).startAnalytics(this);

        // Null when the launching intent carries no caller extra, for example when the screen was
        // not opened through one of these helpers.
        callerActivity= getIntent().getStringExtra(Constants.EXTRA_CALLER_ACTIVITY);
        Log.d(TAG, "callerActivity:" + callerActivity);

        // 로그 기록
        String strActivityName = this.getClass().getSimpleName();

        // 화면 ID 설정

        mScreenName = getScreenName();

        // The raw class name and the mapped screen id are logged together, which shows when a
        // class has no mapping.
        Log.i(TAG, "activity name: " + strActivityName);
        Log.i(TAG, "screen name: " + mScreenName);
    }


    @Override
    protected void onPause() {
        // After the framework pause, the end event is sent with the id from onCreate, pairing with
        // the start event sent in onResume.
        super.onPause();
        ((LocalizedPigeonApp) getApplication()).sendAnalyticsLogEnd(this, mScreenName);
    }

    @Override
    protected void onResume() {
        // Font 크기 조절
        FixedSizeTextView.InitScale(this);

        // Font scaling runs again on each resume before super.onResume(), not only in onCreate.
        // The analytics start event follows the framework resume.
        super.onResume();
        ((LocalizedPigeonApp) getApplication()).sendAnalyticsLog(this, mScreenName);
    }

    /**
     * 액티비티 이동
     */
    public void moveActivity(Class<?> cls) {
        // Plain launch with no flags and no bundle; only the caller name is attached.
        Intent intent = new Intent(this, cls);
        intent.putExtra(Constants.EXTRA_CALLER_ACTIVITY, this.getClass().getName());
        startActivity(intent);
    }
}
