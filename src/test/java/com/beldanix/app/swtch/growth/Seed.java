package com.beldanix.app.swtch.growth;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.beldanix.app.swtch.R;
import com.beldanix.app.swtch.Screens;
import com.beldanix.app.swtch.activity.main.IntroActivity;
import com.beldanix.app.swtch.activity.photo.PhotoCropActivity;
import com.beldanix.app.swtch.data.net.APIManager;
import com.beldanix.app.swtch.data.net.model.BabyRequest;
import com.beldanix.app.swtch.data.net.model.GrowthListResponse;
import com.beldanix.app.swtch.data.net.model.GrowthRecordRequest;
import com.beldanix.app.swtch.data.net.model.GrowthRecordResponse;
import com.beldanix.app.swtch.data.net.model.UserProfileRequest;
import com.beldanix.app.swtch.utils.SharedPrefUtil;

import org.joda.time.DateTime;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.util.List;

import javax.imageio.ImageIO;

import stubs.api.ApiServer;

/** Shared steps of the growth and gallery tests: the signed-in user, records, photo pick and crop. */
final class Seed {
    private Seed() {}

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * A user with a profile (kg, cm) and a girl born monthsOld months ago, signed in; IntroActivity
     * then stores the profile and the babies as it does at every start.
     */
    static void signIn(ApiServer server, int monthsOld) {
        Screens.signIn(server, "13800138000", "abc12345");
        UserProfileRequest profile = new UserProfileRequest();
        profile.age = 30;
        profile.country = "cn";
        profile.weightUnit = 0;
        profile.heightUnit = 0;
        profile.quantityUnit = 0;
        Screens.call((api, cb) -> api.updateProfile(profile, cb));
        BabyRequest baby = new BabyRequest();
        baby.nickname = "Mia";
        baby.gender = 1;
        baby.birthOrder = 1;
        baby.birthday = LocalDate.now().minusMonths(monthsOld).toString();
        Screens.call((api, cb) -> api.createBaby(baby, cb));
        Robolectric.buildActivity(IntroActivity.class).setup();
        Screens.waitUntil(() -> SharedPrefUtil.getCurrentBabyInfo(app()) != null);
    }

    static String babyId() {
        return SharedPrefUtil.getCurrentBabyInfo(app()).babyId;
    }

    /** A growth record of the current baby (kg, cm), created through the app's API call. */
    static void record(DateTime when, String weight, String height, String imageFileName) {
        GrowthRecordRequest.Create r = new GrowthRecordRequest.Create();
        r.datetime = when;
        r.createdDatetimeOnDevice = DateTime.now();
        r.weight = weight;
        r.weightUnit = 0;
        r.height = height;
        r.heightUnit = 0;
        r.imageFileName = imageFileName;
        Screens.call((api, cb) -> api.createGrowthRecord(babyId(), r, cb));
    }

    /** The current baby's records on the server, newest first. */
    static List<GrowthRecordResponse> records() {
        APIManager.Pagination all = new APIManager.Pagination();
        all.date = "";
        return Screens.<GrowthListResponse>call((api, cb) -> api.getGrowthRecords(babyId(), all, cb)).list;
    }

    /** A small PNG file, as a gallery app or camera would hand over. */
    static File png(File file) {
        file.getParentFile().mkdirs();
        try {
            ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", file);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return file;
    }

    /**
     * After a tap on a photo button of a PhotoSelectActivity: "gallery" in the chooser, the
     * gallery app answers with a picture, and the crop screen's OK hands the crop back.
     */
    static void pickAndCrop(Activity screen) {
        ShadowActivity shadow = shadowOf(screen);
        shadowOf(screen.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_top).performClick();
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File picture = png(new File(screen.getCacheDir(), "camera_roll/IMG_0001.png"));
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Screens.waitUntil(() -> shadow.peekNextStartedActivityForResult() != null
                && shadow.peekNextStartedActivityForResult().intent.getComponent() != null
                && shadow.peekNextStartedActivityForResult().intent.getComponent().getClassName()
                        .equals(PhotoCropActivity.class.getName()));
        Intent cropRequest = shadow.getNextStartedActivityForResult().intent;
        PhotoCropActivity crop = Robolectric.buildActivity(PhotoCropActivity.class, cropRequest).setup().get();
        crop.findViewById(R.id.ok).performClick();
        Screens.waitUntil(crop::isFinishing);
        shadow.receiveResult(cropRequest, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
    }

    /** A finger's tap at (100, 100) of the view, and what it posts run. */
    static void touch(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 100, 0));
        ShadowLooper.idleMainLooper();
    }

    /** Lays the list out (the test's looper draws no frames) and returns the row at position. */
    static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
