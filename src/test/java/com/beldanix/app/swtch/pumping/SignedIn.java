package com.beldanix.app.swtch.pumping;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.beldanix.app.swtch.Screens;
import com.beldanix.app.swtch.activity.main.IntroActivity;
import com.beldanix.app.swtch.activity.main.TopActivity;
import com.beldanix.app.swtch.data.net.APIManager;
import com.beldanix.app.swtch.data.net.model.BabyRequest;
import com.beldanix.app.swtch.data.net.model.BaseResponse;
import com.beldanix.app.swtch.data.net.model.LoginRequest;
import com.beldanix.app.swtch.data.net.model.PumpingRecordRequest;
import com.beldanix.app.swtch.data.net.model.UserProfileRequest;
import com.beldanix.app.swtch.utils.DateTimeUtils;
import com.beldanix.app.swtch.utils.SharedPrefUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.api.ApiServer;

/**
 * A signed-in mother with a profile and one baby, seeded through the app's own calls; the launcher
 * screen then loads them and opens the home screen (the home screen itself is not built here).
 */
final class SignedIn {
    static final String PHONE = "13800138000", PASSWORD = "pass1234";

    private SignedIn() {}

    static void mother(ApiServer server) {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("pigeon_app", 0).edit()
                .putBoolean("is_tutorial_shown", true).putBoolean("is_agreed", true).commit();
        Screens.startJoda();
        server.addAccount(PHONE, PASSWORD);
        APIManager api = new APIManager(app);
        LoginRequest login = new LoginRequest();
        login.loginId = PHONE;
        login.password = PASSWORD;
        int[] done = {0};
        api.login(login, new Done<>(done));
        Screens.waitUntil(SharedPrefUtil::isLoggedIn);
        UserProfileRequest profile = new UserProfileRequest();
        profile.age = 30;
        profile.quantityUnit = 0;
        api.updateProfile(profile, new Done<>(done));
        BabyRequest baby = new BabyRequest();
        baby.nickname = "Mimi";
        baby.gender = 1;
        baby.birthday = "2025-01-02";
        api.createBaby(baby, new Done<>(done));
        Screens.waitUntil(() -> done[0] == 3);
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        Screens.waitUntil(() -> shadowOf(intro).peekNextStartedActivity() != null);
        org.junit.Assert.assertEquals(TopActivity.class.getName(),
                shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Saves a pumping record through the app's own API call: day "yyyy-MM-dd" at 09:00, amounts in
     * ml, purpose (1 feed, 2 store, 3 discard) and, when stored, preservation type (1 freezer, 2 fridge).
     */
    static void record(String day, int left, int right, int purpose, Integer type) {
        PumpingRecordRequest.Create r = new PumpingRecordRequest.Create();
        r.datetime = DateTimeUtils.timeToTimeToString(day + " 09:00", "yyyy-MM-dd HH:mm", "yyyy-MM-dd'T'HH:mm:ssZZ");
        r.createdDatetimeOnDevice = r.datetime;
        r.quantityLeft = left + ".0";
        r.quantityRight = right + ".0";
        r.quantityUnit = 0;
        r.purpose = purpose;
        r.preservationStatus = purpose == 2 ? 1 : 0;
        r.preservationType = type;
        r.durationSec = 600;
        int[] done = {0};
        new APIManager(RuntimeEnvironment.getApplication()).createPumpingRecord(r, new Done<>(done));
        Screens.waitUntil(() -> done[0] == 1);
    }

    private static final class Done<T extends BaseResponse> extends APIManager.ApiCallback<T> {
        private final int[] count;

        Done(int[] count) {
            this.count = count;
        }

        @Override
        public void onError(String code, String message) {
            fail(code + " " + message);
        }

        @Override
        public void onSucceed(T body) {
            count[0]++;
        }
    }
}
