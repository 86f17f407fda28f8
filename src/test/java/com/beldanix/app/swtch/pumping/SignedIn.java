package com.beldanix.app.swtch.pumping;

import com.beldanix.app.swtch.Screens;
import com.beldanix.app.swtch.activity.main.IntroActivity;
import com.beldanix.app.swtch.activity.main.TopActivity;
import com.beldanix.app.swtch.data.net.model.BabyRequest;
import com.beldanix.app.swtch.data.net.model.PumpingRecordRequest;
import com.beldanix.app.swtch.data.net.model.UserProfileRequest;
import com.beldanix.app.swtch.utils.DateTimeUtils;

import org.robolectric.Robolectric;

import stubs.api.ApiServer;

/**
 * A signed-in mother with a profile and one baby, seeded through the app's own calls; the launcher
 * screen then loads them and opens the home screen (the home screen itself is not built here).
 */
final class SignedIn {
    static final String PHONE = "13800138000", PASSWORD = "pass1234";

    private SignedIn() {}

    static void mother(ApiServer server) {
        Screens.signIn(server, PHONE, PASSWORD);
        BabyRequest baby = new BabyRequest();
        baby.nickname = "Mimi";
        baby.gender = 1;
        baby.birthday = "2025-01-02";
        Screens.call((api, cb) -> api.createBaby(baby, cb));
        profile(0);
    }

    /** The mother switches her quantity unit to ounces; the launcher screen loads her profile again. */
    static void ounces() {
        profile(1);
    }

    /** Stores her profile with this quantity unit (0 ml, 1 oz); the launcher screen loads it and opens Top. */
    private static void profile(int quantityUnit) {
        UserProfileRequest profile = new UserProfileRequest();
        profile.age = 30;
        profile.quantityUnit = quantityUnit;
        Screens.call((api, cb) -> api.updateProfile(profile, cb));
        Screens.opens(Robolectric.buildActivity(IntroActivity.class).setup().get(), TopActivity.class);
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
        Screens.call((api, cb) -> api.createPumpingRecord(r, cb));
    }
}
