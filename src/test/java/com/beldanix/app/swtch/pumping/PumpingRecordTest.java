/*
 * Tests the manual pumping record form, the history list and its date filter, the detail screen
 * with delete, and editing, against a local ApiServer whose stored records are read back as JSON
 * to check what the screens sent. click and clickIn tap a view and then run the main looper's due
 * tasks, so any dialog or screen the tap opens exists before the next step. confirm taps OK on the
 * newest dialog and polls until the caller's condition shows the server has answered. history,
 * row, detail and edit chain from the history list's first row to the detail and edit screens.
 * PumpControlTest and PumpingChartTest reuse click and confirm.
 */
package com.beldanix.app.swtch.pumping;

import static com.beldanix.app.swtch.pumping.PumpControlTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.beldanix.app.swtch.R;
import com.beldanix.app.swtch.Screens;
import com.beldanix.app.swtch.activity.pumping.HistoryActivity;
import com.beldanix.app.swtch.activity.pumping.HistoryDetailActivity;
import com.beldanix.app.swtch.activity.pumping.RecordActivity;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.LocalDate;
import java.util.List;

import stubs.api.ApiServer;

/** Jobs 25-28: record a pumping session by hand, edit it, the history with its date filter, detail and delete. */
@RunWith(RobolectricTestRunner.class)
public class PumpingRecordTest {
    private ApiServer server;

    @Before
    public void setUp() {
        server = ApiServer.start();
        SignedIn.mother(server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private List<JsonObject> records() {
        // All pumping records the server holds for the signed-in phone; tests with one record read
        // index 0.
        return server.records(SignedIn.PHONE, "pumping");
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // Runs tasks already due on the main looper without advancing its clock.
        ShadowLooper.idleMainLooper();
    }

    static void clickIn(Dialog d, int id) {
        d.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Confirms the latest CommonDialog with its OK button and waits for the server's answer. */
    static void confirm(java.util.function.BooleanSupplier answered) {
        clickIn(ShadowDialog.getLatestDialog(), R.id.btn_ok);
        // The caller decides what an answer looks like: the screen finishing, or a follow-up
        // dialog appearing.
        Screens.waitUntil(answered);
    }

    private static HistoryActivity history() {
        HistoryActivity h = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        RecyclerView list = h.findViewById(R.id.recycler_view);
        // Waits for the first load so that row can find bound holders.
        Screens.waitUntil(() -> list.getAdapter().getItemCount() > 0);
        return h;
    }

    private static View row(Activity a, int position) {
        RecyclerView list = a.findViewById(R.id.recycler_view);
        // A measure spec of 0 is UNSPECIFIED in both directions; the fixed 480x800 layout then
        // decides which rows get holders.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String rowText(Activity a, int position, int id) {
        return ((TextView) row(a, position).findViewById(id)).getText().toString();
    }

    @Test
    public void recordByHand() {
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        click(history, R.id.btnRecord);
        RecordActivity r = Screens.next(history, RecordActivity.class);

        // Saving before any purpose is chosen is refused with a toast and stores nothing.
        click(r, R.id.btn_save);
        assertEquals("Please choose what the milk is for: feed, store or discard.", Screens.toastText());

        LocalDate day = LocalDate.now().minusDays(2);
        click(r, R.id.btnDate);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are 0-based, hence the -1; the record's datetime must then start
        // with that day and T07:30:00.
        date.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        click(r, R.id.btnTime);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(7, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Three up steps give 15 ml on the left, 5 ml each.
        for (int i = 0; i < 3; i++) click(r, R.id.btn_left_bottle_up);
        click(r, R.id.img_right_bottle);
        // Tapping the right bottle opens a vertical slider. It is laid out 660 px tall and touched
        // at y=330, its middle, which gives 165 ml, half of the 330 ml the form allows (see
        // recordFormRules); the total is then 15+165 = 180.
        View slider = r.findViewById(R.id.seekbar_right);
        assertEquals(View.VISIBLE, r.findViewById(R.id.seekbar_right_layout).getVisibility());
        slider.measure(View.MeasureSpec.makeMeasureSpec(48, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(660, View.MeasureSpec.EXACTLY));
        slider.layout(0, 0, slider.getMeasuredWidth(), slider.getMeasuredHeight());
        long now = SystemClock.uptimeMillis();
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 24, 330, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 24, 330, 0));
        // The slider's layout is tapped before the amount is read.
        click(r, R.id.seekbar_right_layout);
        assertEquals("165 ml", text(r, R.id.txtAmountRight));
        assertEquals("180", text(r, R.id.tx_total));

        click(r, R.id.tx_using_time);
        // 12 min 30 s becomes durationSec 750.
        AlertDialog duration = (AlertDialog) ShadowDialog.getLatestDialog();
        ((NumberPicker) duration.findViewById(R.id.min_picker)).setValue(12);
        ((NumberPicker) duration.findViewById(R.id.sec_picker)).setValue(30);
        duration.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Store opens a dialog whose top button picks the fridge. The tested values are: purpose
        // 2, preservationType 2, status 1, office as location 2, and good as healthCondition 1.
        click(r, R.id.btn_purpose_of_use_store);
        clickIn(ShadowDialog.getLatestDialog(), R.id.btn_top); // fridge
        click(r, R.id.place_breast_pump_office);
        click(r, R.id.btn_condition_good);
        ((EditText) r.findViewById(R.id.edit_memo)).setText("after lunch");
        click(r, R.id.btn_save);
        // The wait ends when the stored-milk dialog, which has tx_content, is the newest dialog.
        confirm(() -> ShadowDialog.getLatestDialog().findViewById(R.id.tx_content) != null);

        Dialog stored = ShadowDialog.getLatestDialog();
        assertEquals("Your milk is stored. Its storage number is in the milk inventory.",
                ((TextView) stored.findViewById(R.id.tx_content)).getText().toString());
        JsonObject rec = records().get(0);
        // The first stored record on a fresh server gets storage number "1".
        assertEquals("1", rec.get("preservationNumber").getAsString());
        assertTrue(rec.get("datetime").getAsString().startsWith(day + "T07:30:00"));
        assertEquals(15, rec.get("quantityLeft").getAsInt());
        assertEquals(165, rec.get("quantityRight").getAsInt());
        assertEquals(750, rec.get("durationSec").getAsInt());
        assertEquals(2, rec.get("purpose").getAsInt());
        assertEquals(2, rec.get("preservationType").getAsInt());
        assertEquals(1, rec.get("preservationStatus").getAsInt());
        assertEquals(2, rec.get("location").getAsInt());
        assertEquals(1, rec.get("healthCondition").getAsInt());
        assertEquals("after lunch", rec.get("note").getAsString());
        // A record made by hand carries no userDeviceId, unlike one started from the pump.
        assertFalse(rec.has("userDeviceId"));
        clickIn(stored, R.id.btn_ok);
        assertTrue(r.isFinishing());
        // The form finishes with result code 1000 once the stored dialog's OK is tapped.
        assertEquals(1000, shadowOf(r).getResultCode());
    }

    @Test
    public void historyWithDateFilter() {
        LocalDate older = LocalDate.now().minusDays(3), newer = LocalDate.now().minusDays(1);
        SignedIn.record(older.toString(), 10, 20, 1, null);
        // The newer record, 30+40 with purpose 2 and a preservation value of 2, lists first as row
        // 0, showing Total 70ml and Store.
        SignedIn.record(newer.toString(), 30, 40, 2, 2);
        HistoryActivity h = history();
        RecyclerView list = h.findViewById(R.id.recycler_view);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Total 70ml", rowText(h, 0, R.id.tx_total));
        assertEquals("Store", rowText(h, 0, R.id.tx_store));

        click(h, R.id.btn_calendar);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(older.getYear(), older.getMonthValue() - 1, older.getDayOfMonth());
        // Picking the older day leaves a single row, its 10 ml total; the neutral button below
        // clears the filter and both rows return.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.waitUntil(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("Total 30ml", rowText(h, 0, R.id.tx_total));
        assertTrue(rowText(h, 0, R.id.tx_date).startsWith(older.toString()));

        click(h, R.id.btn_calendar);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Screens.waitUntil(() -> list.getAdapter().getItemCount() == 2);
    }

    @Test
    public void rowsScrolledWhileAPickedDateLoads() {
        // Eight records, one per day before today, so a filter on today finds none.
        for (int i = 1; i <= 8; i++) SignedIn.record(LocalDate.now().minusDays(i).toString(), 10, 10, 1, null);
        HistoryActivity h = history();
        RecyclerView list = h.findViewById(R.id.recycler_view);
        click(h, R.id.btn_calendar);
        // Laid out only 100 px tall so the eight rows overflow and the scroll below really moves
        // the list.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 100);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calling onClick directly skips the looper, so the reload is still pending when the list
        // is scrolled; the empty-state image must still appear once the reply arrives.
        picker.onClick(picker, DialogInterface.BUTTON_POSITIVE); // today: the list reloads
        list.scrollBy(0, 2000); // before the reply
        Screens.waitUntil(() -> h.findViewById(R.id.img_no_date).getVisibility() == View.VISIBLE);
    }

    @Test
    public void detailAndDelete() {
        SignedIn.record(LocalDate.now().minusDays(1).toString(), 30, 40, 1, null);
        HistoryActivity h = history();
        // The tap goes to item_layout inside the row, not the row view itself.
        row(h, 0).findViewById(R.id.item_layout).performClick();
        HistoryDetailActivity d = Screens.next(h, HistoryDetailActivity.class);
        Screens.waitUntil(() -> !text(d, R.id.tx_purpose_of_use).isEmpty());
        assertEquals("Feed", text(d, R.id.tx_purpose_of_use));
        assertEquals("L 30 ml", text(d, R.id.tx_pumping_amount_left));
        assertEquals("70", text(d, R.id.tx_total));

        click(d, R.id.btn_top_delete);
        confirm(d::isFinishing);
        // Delete keeps the record on the server, flagged deleted, and the detail screen finishes
        // with result 1000.
        assertTrue(records().get(0).get("deleted").getAsBoolean());
        assertEquals(1000, shadowOf(d).getResultCode());
    }

    @Test
    public void editRecord() {
        // A stored record, so the edit form opens with Store selected; editing must keep
        // preservationStatus 1 and storage number "1" while left goes from 30 to 35.
        SignedIn.record(LocalDate.now().minusDays(1).toString(), 30, 40, 2, 2);
        HistoryActivity h = history();
        row(h, 0).findViewById(R.id.item_layout).performClick();
        HistoryDetailActivity d = Screens.next(h, HistoryDetailActivity.class);
        Screens.waitUntil(() -> !text(d, R.id.tx_total).isEmpty());
        click(d, R.id.btn_modified);
        RecordActivity r = Screens.next(d, RecordActivity.class);
        Screens.waitUntil(() -> text(r, R.id.txtAmountLeft).equals("30 ml"));
        assertTrue(r.findViewById(R.id.btn_purpose_of_use_store).isSelected());

        click(r, R.id.btn_left_bottle_up);
        ((EditText) r.findViewById(R.id.edit_memo)).setText("more");
        click(r, R.id.btn_save);
        confirm(r::isFinishing);
        JsonObject rec = records().get(0);
        assertEquals(35, rec.get("quantityLeft").getAsInt());
        assertEquals("more", rec.get("note").getAsString());
        assertEquals(1, rec.get("preservationStatus").getAsInt());
        assertEquals("1", rec.get("preservationNumber").getAsString());
    }

    /** The first history row's detail, its modify button, and the edit screen once the record has loaded. */
    private static ActivityController<RecordActivity> edit(HistoryDetailActivity d, String amountLeft) {
        // The edit screen is built from the started intent through an ActivityController rather
        // than Screens.next, so callers can drive its lifecycle; it returns once the left amount
        // shows the expected text.
        click(d, R.id.btn_modified);
        ActivityController<RecordActivity> r = Robolectric.buildActivity(RecordActivity.class,
                shadowOf(d).getNextStartedActivity()).setup();
        Screens.waitUntil(() -> text(r.get(), R.id.txtAmountLeft).equals(amountLeft));
        return r;
    }

    private static HistoryDetailActivity detail() {
        HistoryActivity h = history();
        row(h, 0).findViewById(R.id.item_layout).performClick();
        HistoryDetailActivity d = Screens.next(h, HistoryDetailActivity.class);
        // tx_total is empty until the record has loaded, so its text marks the detail as ready.
        Screens.waitUntil(() -> !text(d, R.id.tx_total).isEmpty());
        return d;
    }

    @Test
    public void recordOverTheBottleOpensForEditing() {
        // 400 ml on the left is above the 330 ml the up button can reach; the form still opens
        // with it, the left bottle shows img_200ml_40 and the total reads 420.
        SignedIn.record(LocalDate.now().minusDays(1).toString(), 400, 20, 1, null);
        RecordActivity r = edit(detail(), "400 ml").get();
        assertEquals(R.drawable.img_200ml_40, PumpControlTest.image(r.findViewById(R.id.img_left_bottle)));
        assertEquals("420", text(r, R.id.tx_total));
    }

    @Test
    public void mlRecordShownAndEditedInOunces() {
        SignedIn.record(LocalDate.now().minusDays(1).toString(), 30, 40, 1, null);
        // Switched to ounces after seeding, so the detail converts: 30 ml shows as 1.0 oz and the
        // 70 ml total as 2.4.
        SignedIn.ounces();
        HistoryDetailActivity d = detail();
        assertEquals("L 1.0 oz", text(d, R.id.tx_pumping_amount_left));
        assertEquals("2.4", text(d, R.id.tx_total));
        assertEquals("oz", text(d, R.id.tx_total_unit));

        ActivityController<RecordActivity> edit = edit(d, "30 ml"); // kept in the record's unit
        // Pause and resume check that the edit form keeps the record's ml unit rather than
        // reloading in ounces; one up step then gives 35, saved with quantityUnit 0.
        edit.pause().resume();
        RecordActivity r = edit.get();
        click(r, R.id.btn_left_bottle_up);
        assertEquals("ml", text(r, R.id.tx_total_unit));
        click(r, R.id.btn_save);
        confirm(r::isFinishing);
        assertEquals(35, records().get(0).get("quantityLeft").getAsInt());
        assertEquals(0, records().get(0).get("quantityUnit").getAsInt());
    }

    @Test
    public void recordFormRules() {
        // All-null arguments open the form for a new record.
        RecordActivity r = Robolectric.buildActivity(RecordActivity.class,
                RecordActivity.createIntent(RuntimeEnvironment.getApplication(), RecordActivity.setArguments(null, null, null, null, null)))
                .setup().get();
        String today = text(r, R.id.btnDate);
        click(r, R.id.btnDate);
        LocalDate tomorrow = LocalDate.now().plusDays(1);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(tomorrow.getYear(), tomorrow.getMonthValue() - 1, tomorrow.getDayOfMonth());
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A future date is rejected and the date label stays on today.
        assertEquals(today, text(r, R.id.btnDate)); // no record in the future

        // Down at 0 stays at 0 ml; 67 up steps would reach 335 at 5 ml each but stop at 330.
        click(r, R.id.btn_left_bottle_down);
        assertEquals("0 ml", text(r, R.id.txtAmountLeft));
        for (int i = 0; i < 67; i++) click(r, R.id.btn_left_bottle_up);
        assertEquals("330 ml", text(r, R.id.txtAmountLeft));

        click(r, R.id.tx_using_time);
        NumberPicker minutes = ShadowDialog.getLatestDialog().findViewById(R.id.min_picker);
        // The duration picker allows at most 45 minutes.
        assertEquals(45, minutes.getMaxValue());
    }
}
