package com.beldanix.app.swtch.feeding;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.beldanix.app.swtch.R;
import com.beldanix.app.swtch.Screens;
import com.beldanix.app.swtch.activity.main.IntroActivity;
import com.beldanix.app.swtch.activity.main.TopActivity;
import com.beldanix.app.swtch.data.net.model.BabyRequest;
import com.beldanix.app.swtch.data.net.model.UserProfileRequest;
import com.beldanix.app.swtch.utils.SharedPrefUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.LocalDate;

import stubs.api.ApiServer;

/** A signed-in mother with one baby, and the taps the feeding screens need. */
final class Feeding {
    private Feeding() {}

    static final LocalDate TODAY = LocalDate.now();

    /** An account with a profile and a baby; IntroActivity then stores them and opens the home screen. */
    static void signIn(ApiServer server) {
        Screens.signIn(server, "13800138000", "abc12345");
        Screens.call((api, cb) -> api.updateProfile(new UserProfileRequest(), cb));
        BabyRequest baby = new BabyRequest();
        baby.nickname = "Mia";
        baby.gender = 1;
        baby.birthday = baby.dateOfBirth = TODAY.minusMonths(3).toString();
        Screens.call((api, cb) -> api.createBaby(baby, cb));
        Screens.opens(Robolectric.buildActivity(IntroActivity.class).setup().get(), TopActivity.class);
    }

    static String babyId() {
        return SharedPrefUtil.getCurrentBabyInfo(RuntimeEnvironment.getApplication()).babyId;
    }

    static Dialog dialog() {
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    static void pickDate(LocalDate day) {
        DatePickerDialog d = (DatePickerDialog) dialog();
        d.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    static void pickTime(int hour, int minute) {
        TimePickerDialog d = (TimePickerDialog) dialog();
        d.updateTime(hour, minute);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The app's duration picker (minutes, seconds), confirmed. */
    static void pickDuration(int min, int sec) {
        androidx.appcompat.app.AlertDialog d = (androidx.appcompat.app.AlertDialog) dialog();
        ((android.widget.NumberPicker) d.findViewById(R.id.min_picker)).setValue(min);
        ((android.widget.NumberPicker) d.findViewById(R.id.sec_picker)).setValue(sec);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** OK on the app's confirm dialog (save, delete). */
    static void confirm() {
        dialog().findViewById(R.id.btn_ok).performClick();
    }

    /** The child finished: its result goes back to the screen that started it. */
    static void back(Activity parent, Activity child) {
        Screens.waitUntil(child::isFinishing);
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** The list once the server answered with n rows, laid out tall enough to hold them all. */
    static RecyclerView rows(Activity a, int n) {
        RecyclerView list = a.findViewById(R.id.recycler_view);
        Screens.waitUntil(() -> list.getAdapter().getItemCount() == n);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        assertEquals(n, list.getChildCount());
        return list;
    }

    /** The list laid out short, as on a phone: only its first rows show, so a scroll binds new ones. */
    static void shortList(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 100);
    }

    /** A full first page (200 rows) scrolled to its end brings the next page: 201 rows, none twice. */
    static void pagesOn(Activity history) {
        RecyclerView list = history.findViewById(R.id.recycler_view);
        Screens.waitUntil(() -> list.getAdapter().getItemCount() == 200);
        shortList(list);
        list.scrollBy(0, 100000);
        Screens.waitUntil(() -> list.getAdapter().getItemCount() > 200);
        assertEquals(201, list.getAdapter().getItemCount());
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String text(RecyclerView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }
}
