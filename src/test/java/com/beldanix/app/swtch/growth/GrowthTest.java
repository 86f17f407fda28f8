/*
 * Covers the growth screens under Robolectric against a stub API server: the record form and its
 * input checks, the history list, the record detail with edit and delete, and the chart. The chart
 * tests cover its standard band, year paging, weight/height switch and photo pager. Records are
 * made either through the form or through Seed.record, and what was saved is read back from the
 * server with Seed.records(). When a child screen finishes, the test hands its result to the
 * parent by hand with code 1000, after which the parent is expected to reload. One test clears the
 * stored baby list, and another stops the server partway through to reach the no-graph and offline
 * paths.
 */
package com.beldanix.app.swtch.growth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.beldanix.app.swtch.R;
import com.beldanix.app.swtch.Screens;
import com.beldanix.app.swtch.activity.growth.GrowthActivity;
import com.beldanix.app.swtch.activity.growth.GrowthListActivity;
import com.beldanix.app.swtch.activity.growth.GrowthListDetailActivity;
import com.beldanix.app.swtch.activity.growth.GrowthViewActivity;
import com.beldanix.app.swtch.common.dialog.CommonDialog;
import com.beldanix.app.swtch.data.net.model.GrowthGraphResponse;
import com.beldanix.app.swtch.data.net.model.GrowthRecordResponse;
import com.beldanix.app.swtch.utils.SharedPrefUtil;
import com.beldanix.app.swtch.widget.GrowthView;
import com.tencent.mmkv.MMKV;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.LocalDate;

import stubs.api.ApiServer;

/** Jobs 39-42: growth record, history, detail and delete, chart; and the record form's checks. */
@RunWith(RobolectricTestRunner.class)
public class GrowthTest {
    /**
     * Started fresh in every setUp and stopped in tearDown; the offline chart test stops it early.
     */
    private ApiServer server;

    @Before
    public void setUp() {
        server = ApiServer.start();
        Seed.signIn(server, 16);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Reads any TextView-based field, including the date button's label.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Sets the field's text directly; no key events are sent.
     */
    private static void type(Activity a, int id, String s) {
        ((TextView) a.findViewById(id)).setText(s);
    }

    /**
     * DatePickerDialog months are 0-based, so getMonthValue is reduced by one. Idling the main
     * looper lets the form handle the date before the caller reads it.
     */
    private static void pickDate(Activity form, LocalDate day) {
        form.findViewById(R.id.btnDate).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Save only opens the confirmation. OK sends the record, and the wait passes only once the
     * form finishes after the save.
     */
    private static void saveAndConfirm(GrowthActivity form) {
        form.findViewById(R.id.btn_save).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        Screens.waitUntil(form::isFinishing);
    }

    /** Job 39: chart screen's edit -> new record with a photo; then the detail's modify edits it. */
    @Test
    public void recordWithPhotoIsCreatedAndEdited() {
        GrowthViewActivity chart = Robolectric.buildActivity(GrowthViewActivity.class).setup().get();
        // The chart's edit button opens an empty form.
        chart.findViewById(R.id.btnEdit).performClick();
        GrowthActivity form = Screens.next(chart, GrowthActivity.class);
        // The weight unit defaults to kg.
        assertEquals("kg", text(form, R.id.txt_weight_unit));
        type(form, R.id.txt_weight, "7.5");
        type(form, R.id.txt_height, "66");
        type(form, R.id.edit_memo, "first check");
        shadowOf(form.getApplication()).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Opens the photo picker; after the crop, an empty label on the photo button marks a photo
        // as attached.
        form.findViewById(R.id.btn_photo).performClick();
        Seed.pickAndCrop(form);
        assertEquals("", text(form, R.id.btn_photo));
        saveAndConfirm(form);

        // The server's only record, read back after the save.
        GrowthRecordResponse saved = Seed.records().get(0);
        assertEquals(7.5, saved.weight, 0.001);
        assertEquals(66, saved.height, 0.001);
        assertEquals("first check", saved.note);
        // No date was picked, so the record takes today's date.
        assertEquals(LocalDate.now().toString(), saved.datetime.toLocalDate().toString());
        // The photo is saved under files/growth with the file name the record keeps.
        assertTrue(new File(form.getFilesDir(), "growth/" + saved.imageFileName).isFile());

        // Opens the detail the way a history row would: the record id goes inside a bundle, which
        // is passed under bundle_key.
        Bundle row = new Bundle();
        row.putString("bundle_record_id_key", saved.id);
        GrowthListDetailActivity detail = Robolectric.buildActivity(GrowthListDetailActivity.class,
                new Intent(Seed.app(), GrowthListDetailActivity.class).putExtra("bundle_key", row)).setup().get();
        Screens.waitUntil(() -> text(detail, R.id.tx_weight).equals("7.5"));
        detail.findViewById(R.id.btn_modified).performClick();
        GrowthActivity edit = Screens.next(detail, GrowthActivity.class);
        Screens.waitUntil(() -> text(edit, R.id.txt_weight).equals("7.5"));
        type(edit, R.id.txt_weight, "7.8");
        LocalDate yesterday = LocalDate.now().minusDays(1);
        // Picking yesterday shows it on the date button as yyyy.MM.dd.
        pickDate(edit, yesterday);
        assertEquals(yesterday.toString().replace('-', '.'), text(edit, R.id.btnDate));
        saveAndConfirm(edit);
        // The edit's result reaches the detail with code 1000, and the detail is then expected to
        // show the new weight.
        shadowOf(detail).receiveResult(edit.getIntent(), 1000, null);
        Screens.waitUntil(() -> text(detail, R.id.tx_weight).equals("7.8"));

        GrowthRecordResponse updated = Seed.records().get(0);
        // Editing changes the existing record instead of creating another: the id, and the photo
        // name below, stay the same.
        assertEquals(saved.id, updated.id);
        assertEquals(yesterday.toString(), updated.datetime.toLocalDate().toString());
        assertEquals(saved.imageFileName, updated.imageFileName);
    }

    /** The form's checks: nothing given, out of range, not a number, a future day; limits included. */
    @Test
    public void recordFormRefusesBadValuesAndFutureDays() {
        GrowthActivity form = Robolectric.buildActivity(GrowthActivity.class).setup().get();
        // Each case holds a weight, a height and the expected toast. Limits are inclusive: 30.1
        // kg, 9.9 cm and 140.5 cm fail, while 30 kg and 140 cm pass further down. The pair 30 and
        // 9.9 shows the height is checked once the weight is within range.
        String[][] refused = {
                {"", "", "Enter a weight or a height"},
                {"30.1", "", "Enter a weight between 0.0 and 30.0"},
                {"30", "9.9", "Enter a height between 10.0 and 140.0"},
                {"", "140.5", "Enter a height between 10.0 and 140.0"},
                {".", "", "Enter a valid weight"},
        };
        for (String[] c : refused) {
            type(form, R.id.txt_weight, c[0]);
            type(form, R.id.txt_height, c[1]);
            form.findViewById(R.id.btn_save).performClick();
            // Each refusal is a toast.
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
            // The save confirmation must not open for any refused input.
            assertFalse(ShadowDialog.getLatestDialog() instanceof CommonDialog);
        }

        // A day after today is refused, so the date button keeps today's label.
        String today = text(form, R.id.btnDate);
        pickDate(form, LocalDate.now().plusDays(1));
        assertEquals(today, text(form, R.id.btnDate));

        // Both upper limits exactly; they are accepted, so the confirmation dialog opens.
        type(form, R.id.txt_weight, "30");
        type(form, R.id.txt_height, "140");
        form.findViewById(R.id.btn_save).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof CommonDialog);
    }

    /** Jobs 40 and 41: chart screen's history -> rows newest first -> a row's detail -> delete. */
    @Test
    public void historyRowOpensDetailThatDeletes() {
        // The older record is made first, yet the list must put the newer one, from an hour ago,
        // at row 0.
        Seed.record(DateTime.now().minusDays(2), "5.1", "58", null);
        Seed.record(DateTime.now().minusHours(1), "5.6", "60.5", null);
        GrowthViewActivity chart = Robolectric.buildActivity(GrowthViewActivity.class).setup().get();
        chart.findViewById(R.id.btn_top_history).performClick();
        GrowthListActivity list = Screens.next(chart, GrowthListActivity.class);
        RecyclerView rows = list.findViewById(R.id.recycler_view);
        Screens.waitUntil(() -> rows.getAdapter().getItemCount() == 2);
        View first = Seed.row(rows, 0);
        // List rows add the unit to each value; the detail shows the unit in its own view.
        assertEquals("5.6 kg", ((TextView) first.findViewById(R.id.tx_weight)).getText().toString());
        assertEquals("60.5 cm", ((TextView) first.findViewById(R.id.tx_height)).getText().toString());

        first.findViewById(R.id.item_layout).performClick();
        GrowthListDetailActivity detail = Screens.next(list, GrowthListDetailActivity.class);
        Screens.waitUntil(() -> text(detail, R.id.tx_weight).equals("5.6"));
        assertEquals("kg", text(detail, R.id.tx_weight_unit));
        assertEquals("60.5", text(detail, R.id.tx_height));
        detail.findViewById(R.id.btn_top_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        // The detail finishes after the delete is confirmed.
        Screens.waitUntil(detail::isFinishing);
        // The record is gone from the server.
        assertEquals(1, Seed.records().size());

        // The result with code 1000 makes the list reload, leaving only the older record, 5.1 kg.
        shadowOf(list).receiveResult(detail.getIntent(), 1000, null);
        Screens.waitUntil(() -> rows.getAdapter().getItemCount() == 1);
        assertEquals("5.1 kg", ((TextView) Seed.row(rows, 0).findViewById(R.id.tx_weight)).getText().toString());
    }

    private static void tapChart(GrowthViewActivity a) {
        // The chart container's first child receives the tap.
        Seed.touch(((ViewGroup) a.findViewById(R.id.chart)).getChildAt(0));
    }

    /** The chart frames the standard band of the months on show. */
    private static void assertBandFits(GrowthView band) {
        for (GrowthGraphResponse.Value v : band.chartList.values) {
            if (v.month < band.xMin || v.month > band.xMax) continue;
            float min = band.isWeight ? v.stdMinWeight : v.stdMinHeight;
            float max = band.isWeight ? v.stdMaxWeight : v.stdMaxHeight;
            assertTrue(v.month + ": " + min + ".." + max, band.yMin <= min && max <= band.yMax);
        }
    }

    /** Job 42: graph/growth over the band; weight and height; next and previous year; photo pager. */
    @Test
    public void chartShowsYearsAndOpensThePhotoOfATappedPoint() {
        // Born 16 months ago, so the records at months 3 and 15 fall one in the first year's
        // window and one in the second.
        LocalDate born = LocalDate.now().minusMonths(16);
        File dir = new File(Seed.app().getFilesDir(), "growth");
        Seed.png(new File(dir, "month3.png"));
        Seed.png(new File(dir, "month15.png"));
        Seed.record(new DateTime(born.plusMonths(3).plusDays(2).toString()), "6.2", "61", "month3.png");
        Seed.record(new DateTime(born.plusMonths(15).plusDays(2).toString()), "10.1", "78", "month15.png");

        GrowthViewActivity a = Robolectric.buildActivity(GrowthViewActivity.class).setup().get();
        GrowthView band = a.findViewById(R.id.chartBackground);
        // The graph arrives from the server, so the test waits until the chart holds it.
        Screens.waitUntil(() -> band.chartList != null);
        assertEquals(37, band.chartList.values.size());
        assertTrue(a.findViewById(R.id.btn_weight).isSelected());
        assertEquals("kg", text(a, R.id.txtHeight));
        // The first year shows months 0 to 12.
        assertEquals(0, band.xMin, 0);
        assertEquals(12, band.xMax, 0);
        // The band must fit the months on show in each window and mode checked below.
        assertBandFits(band);

        View photos = a.findViewById(R.id.photo_view);
        ViewPager pager = a.findViewById(R.id.recycler_view);
        // One pager page per record photo.
        assertEquals(2, pager.getAdapter().getCount());
        // A tap on the first year opens the pager on page 0, the month-3 photo; tapping the pager
        // view hides it again.
        tapChart(a);
        assertEquals(View.VISIBLE, photos.getVisibility());
        assertEquals(0, pager.getCurrentItem());
        photos.performClick();
        assertEquals(View.GONE, photos.getVisibility());

        // Next shifts the window to months 12 to 24, where a tap opens page 1, the month-15 photo.
        a.findViewById(R.id.btn_next).performClick();
        assertEquals(12, band.xMin, 0);
        assertEquals(24, band.xMax, 0);
        assertBandFits(band);
        tapChart(a);
        assertEquals(View.VISIBLE, photos.getVisibility());
        assertEquals(1, pager.getCurrentItem());
        photos.performClick();

        // Switching to height changes the unit label and the band checked.
        a.findViewById(R.id.btn_height).performClick();
        assertFalse(band.isWeight);
        assertEquals("cm", text(a, R.id.txtHeight));
        assertBandFits(band);
        // Prev goes back to months 0 to 12, and the prev button is disabled since no earlier year
        // exists.
        a.findViewById(R.id.btn_prev).performClick();
        assertEquals(0, band.xMin, 0);
        assertFalse(a.findViewById(R.id.btn_prev).isEnabled());
        assertBandFits(band);
    }

    /** No baby stored yet (none registered): the chart screen opens, and its buttons wait for a graph. */
    @Test
    public void chartWithoutAGraphOpensAndTakesTaps() {
        // Clears the stored baby list so that no baby is current.
        MMKV.defaultMMKV().encode(SharedPrefUtil.KEY_CURRENT_BABY_INFO_LIST, (Parcelable) null);
        GrowthViewActivity a = Robolectric.buildActivity(GrowthViewActivity.class).setup().get();
        // Each chart button is tapped with no graph loaded; the test passes only if none of these
        // taps throws.
        for (int id : new int[]{R.id.btn_height, R.id.btn_next, R.id.btn_prev, R.id.btn_weight}) {
            a.findViewById(id).performClick();
        }
        // With no graph, nothing is drawn in the chart container.
        assertEquals(0, ((ViewGroup) a.findViewById(R.id.chart)).getChildCount());
    }

    /** Job 42 offline: the chart draws the graph kept from the last answer, with no error first. */
    @Test
    public void chartWithTheServerDownDrawsTheKeptGraph() {
        // A first chart screen, opened with the server up, loads the graph for the second screen
        // to reuse.
        GrowthView online = Robolectric.buildActivity(GrowthViewActivity.class).setup().get().findViewById(R.id.chartBackground);
        Screens.waitUntil(() -> online.chartList != null);
        server.stop();
        // A second screen, opened with the server down, still gets the full 37-value graph and
        // shows no error toast.
        GrowthView band = Robolectric.buildActivity(GrowthViewActivity.class).setup().get().findViewById(R.id.chartBackground);
        Screens.waitUntil(() -> band.chartList != null);
        assertEquals(37, band.chartList.values.size());
        assertNull(ShadowToast.getLatestToast());
    }
}
