/*
 * Exercises the bottle feeding screens end to end against an ApiServer, signed in through the
 * Feeding helper. Records are either made through the UI or seeded with add, which sends the app's
 * own create request. The history, detail, edit, chart and period list screens are then checked
 * through the rows and texts they show. Stopwatch times are faked by shifting Joda's clock with
 * DateTimeUtils. Small helpers tap the upright amount slider at a chosen value, wait a fixed time
 * for repeated start-up requests, and touch the chart at a given point.
 */
package com.beldanix.app.swtch.feeding;

import static com.beldanix.app.swtch.feeding.Feeding.TODAY;
import static com.beldanix.app.swtch.feeding.Feeding.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.beldanix.app.swtch.R;
import com.beldanix.app.swtch.Screens;
import com.beldanix.app.swtch.activity.bottle_feeding.BottleChartActivity;
import com.beldanix.app.swtch.activity.bottle_feeding.BottleFeedingActivity;
import com.beldanix.app.swtch.activity.bottle_feeding.BottleHistoryActivity;
import com.beldanix.app.swtch.activity.bottle_feeding.BottleHistoryDetailActivity;
import com.beldanix.app.swtch.activity.bottle_feeding.BottleListActivity;
import com.beldanix.app.swtch.data.net.HttpMsg;
import com.beldanix.app.swtch.data.net.model.BottleFeedingRequest;
import com.beldanix.app.swtch.utils.LocalFileUtil;
import com.blankj.utilcode.util.FileUtils;

import org.achartengine.GraphicalView;
import org.achartengine.model.SeriesSelection;
import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.time.LocalDate;

import stubs.api.ApiServer;

/** Jobs 34-38: bottle feeding recorded, listed by day, shown, edited, deleted and charted. */
@RunWith(RobolectricTestRunner.class)
public class BottleFeedingTest {
    private ApiServer server;

    @Before
    public void setUp() {
        server = ApiServer.start();
        Feeding.signIn(server);
    }

    @After
    public void tearDown() {
        // Restores Joda's real clock in case a test failed between setting an offset and resetting
        // it.
        DateTimeUtils.setCurrentMillisSystem();
        server.stop();
    }

    private static String add(LocalDate day, int ml, int type, int sec, String note) {
        BottleFeedingRequest.Create r = new BottleFeedingRequest.Create();
        // Every seeded record is set at 10:00 on its day.
        r.datetime = new DateTime(day.getYear(), day.getMonthValue(), day.getDayOfMonth(), 10, 0);
        r.createdDatetimeOnDevice = DateTime.now();
        // The amount is sent as text with one decimal, and unit 0 makes the screens show it in ml.
        r.quantity = ml + ".0";
        r.quantityUnit = 0;
        r.feedingType = type;
        r.durationSec = sec;
        r.note = note;
        // Screens.call waits for the server's answer, so the record is stored before the test
        // opens a screen.
        Screens.call((api, cb) -> api.createBottleFeeding(Feeding.babyId(), r, cb));
        return r.note;
    }

    /** The history screen as the home menu opens it. */
    private static BottleHistoryActivity history() {
        return Robolectric.buildActivity(BottleHistoryActivity.class).setup().get();
    }

    /** A tap on the upright slider at the given progress (0..66 in ml). */
    private static void slide(Activity a, int progress) {
        View bar = a.findViewById(R.id.seekbar);
        // The looper is advanced first so the slider, shown by the preceding tap, has been laid
        // out and has a height.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Maps progress 0..66 onto the height with 0 at the bottom, aiming at the middle of a
        // slot. With height 660 and progress 20, y = 660 * 46.5 / 66 = 465, and VerticalSeekBar
        // gives 66 - (int)(66 * 465 / 660) = 66 - 46 = 20.
        float y = bar.getHeight() * (66 - progress + 0.5f) / 66;
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // A DOWN and an UP at the same point make a single tap, and a new event is obtained
            // for each action.
            bar.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 10, y, 0));
        }
    }

    /** Lets the answers to a screen's start-up requests arrive (the calendar asks more than once). */
    private static void settle() {
        // No single condition marks the end of the start-up requests, so this waits 400 ms of real
        // time while draining the main looper.
        long end = System.currentTimeMillis() + 400;
        Screens.waitUntil(() -> System.currentTimeMillis() > end);
    }

    /** The chart point nearest a touch at slot (1-based) of slots and the given value (y from -50 to 550). */
    private static SeriesSelection point(Activity chart, int slot, int slots, double value) {
        GraphicalView view = (GraphicalView) ((LinearLayout) chart.findViewById(R.id.chart)).getChildAt(0);
        // Laying the view out at 100 px per slot and 600 px tall puts slot n's centre at x = 100n
        // - 50 and value v at y = 550 - v.
        view.layout(0, 0, 100 * slots, 600);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100 * slot - 50, (float) (550 - value), 0));
        return view.getCurrentSeriesAndPoint();
    }

    @Test
    public void amountTypeAndStopwatchSaveARecord() {
        BottleHistoryActivity history = history();
        Screens.waitUntil(() -> history.findViewById(R.id.img_no_date).getVisibility() == View.VISIBLE);
        history.findViewById(R.id.btnRecord).performClick();
        BottleFeedingActivity feeding = Screens.next(history, BottleFeedingActivity.class);

        // Three ups and one down leave 10 ml, so each tap moves the amount by 5 ml starting from
        // 0.
        for (int i = 0; i < 3; i++) feeding.findViewById(R.id.btn_bottle_up).performClick();
        feeding.findViewById(R.id.btn_bottle_down).performClick();
        assertEquals("10 ml", text(feeding, R.id.btnAmount));
        feeding.findViewById(R.id.btnAmount).performClick();
        slide(feeding, 20);
        assertEquals("100 ml", text(feeding, R.id.btnAmount));
        assertEquals("100 ml", text(feeding, R.id.seekbar_text));
        feeding.findViewById(R.id.seekbar_layout).performClick();
        assertEquals(View.GONE, feeding.findViewById(R.id.seekbar_layout).getVisibility());
        feeding.findViewById(R.id.btnPowdered).performClick();

        feeding.findViewById(R.id.btnTimer).performClick();
        Dialog before = Feeding.dialog();
        feeding.findViewById(R.id.btnTimerValue).performClick();
        assertSame("no picker while the stopwatch runs", before, Feeding.dialog());
        // Moving Joda's clock 90 s ahead before the stopwatch is stopped makes it read 01:30. The
        // clock is restored right after so later steps use real time.
        DateTimeUtils.setCurrentMillisOffset(90_000);
        feeding.findViewById(R.id.btnTimer).performClick();
        DateTimeUtils.setCurrentMillisSystem();
        assertEquals("01:30", text(feeding, R.id.btnTimerValue));

        LocalDate yesterday = TODAY.minusDays(1);
        feeding.findViewById(R.id.btnDate).performClick();
        Feeding.pickDate(yesterday);
        feeding.findViewById(R.id.btnTime).performClick();
        Feeding.pickTime(8, 30);
        ((EditText) feeding.findViewById(R.id.edit_memo)).setText("slow");
        feeding.findViewById(R.id.btn_save).performClick();
        Feeding.confirm();
        Feeding.back(history, feeding);

        RecyclerView rows = Feeding.rows(history, 1);
        // The row shows the picked day with dots in place of dashes, followed by the picked time.
        assertEquals(yesterday.toString().replace('-', '.') + " 08:30", Feeding.text(rows, 0, R.id.tx_date));
        assertEquals("100 ml", Feeding.text(rows, 0, R.id.tx_total));
        assertEquals("Powdered milk", Feeding.text(rows, 0, R.id.txtFeedingType));
        assertEquals("01:30", Feeding.text(rows, 0, R.id.txtFeedingTime));
    }

    @Test
    public void saveWhileTheStopwatchRunsKeepsItsTime() {
        BottleFeedingActivity feeding = Robolectric.buildActivity(BottleFeedingActivity.class).setup().get();
        feeding.findViewById(R.id.btnTimer).performClick();
        DateTimeUtils.setCurrentMillisOffset(90_000);
        // Saving while the stopwatch still runs must keep the 90 s that had passed at the moment
        // of saving.
        feeding.findViewById(R.id.btn_save).performClick();
        DateTimeUtils.setCurrentMillisSystem();
        Feeding.confirm();
        Screens.waitUntil(feeding::isFinishing);
        assertEquals("01:30", Feeding.text(Feeding.rows(history(), 1), 0, R.id.txtFeedingTime));
    }

    @Test
    public void historyFiltersByDayAndResets() {
        add(TODAY, 100, 0, 60, "a");
        add(TODAY.minusDays(2), 50, 2, 60, "b");
        BottleHistoryActivity history = history();
        // Both records are listed until a day is picked.
        Feeding.rows(history, 2);

        history.findViewById(R.id.btn_calendar).performClick();
        Feeding.pickDate(TODAY.minusDays(2));
        assertEquals("50 ml", Feeding.text(Feeding.rows(history, 1), 0, R.id.tx_total));

        history.findViewById(R.id.btn_calendar).performClick();
        // button3 is the dialog's neutral button, which here clears the day filter so both records
        // show again.
        Feeding.dialog().findViewById(android.R.id.button3).performClick();
        Feeding.rows(history, 2);
    }

    @Test
    public void historyLoadsThePageAfterAFullOne() {
        // More than a page's worth of records is seeded, so the first page comes back full and
        // another one is due.
        for (int i = 0; i < 201; i++) add(TODAY, 10, 0, 60, "r" + i);
        Feeding.pagesOn(history());
    }

    @Test
    public void resetWithoutAnAnswerLeavesNoStaleRows() {
        for (int i = 0; i < 5; i++) add(TODAY, 10, 0, 60, "r" + i);
        BottleHistoryActivity history = history();
        RecyclerView list = Feeding.rows(history, 5);
        Feeding.shortList(list);
        // With the server stopped and the kept answers deleted, the reset request gets data from
        // neither source.
        server.stop();
        FileUtils.deleteAllInDir(new File(history.getFilesDir(), LocalFileUtil.API_CACHE_FILES)); // no kept answer either
        history.findViewById(R.id.btn_calendar).performClick();
        Feeding.dialog().findViewById(android.R.id.button3).performClick();
        ShadowLooper.idleMainLooper();
        // After the reset, the old rows must not come back even when the list is scrolled.
        list.scrollBy(0, 2000);
        assertEquals(0, list.getChildCount());
    }

    @Test
    public void detailEditsAndDeletes() {
        add(TODAY, 120, 1, 300, "before");
        BottleHistoryActivity history = history();
        Feeding.rows(history, 1).getChildAt(0).performClick();
        BottleHistoryDetailActivity detail = Screens.next(history, BottleHistoryDetailActivity.class);
        // The detail fills from a request, so the memo text shows when it has loaded.
        Screens.waitUntil(() -> text(detail, R.id.tx_memo).equals("before"));
        assertEquals("120 ml", text(detail, R.id.txtTotalAmount));
        assertEquals("Powdered milk", text(detail, R.id.txtFeedingType));
        assertEquals("05:00", text(detail, R.id.txtTime));

        detail.findViewById(R.id.btn_modified).performClick();
        BottleFeedingActivity edit = Screens.next(detail, BottleFeedingActivity.class);
        Screens.waitUntil(() -> text(edit, R.id.edit_memo).equals("before"));
        // Editing an existing record hides the stopwatch; the duration is set with the picker
        // instead.
        assertEquals(View.GONE, edit.findViewById(R.id.btnTimer).getVisibility());
        assertEquals("120 ml", text(edit, R.id.btnAmount));
        assertTrue(edit.findViewById(R.id.btnPowdered).isSelected());
        edit.findViewById(R.id.btnMixed).performClick();
        // One up from 120 ml gives the 125 ml checked after saving.
        edit.findViewById(R.id.btn_bottle_up).performClick();
        edit.findViewById(R.id.btnTimerValue).performClick();
        Feeding.pickDuration(6, 30);
        ((EditText) edit.findViewById(R.id.edit_memo)).setText("after");
        edit.findViewById(R.id.btn_save).performClick();
        Feeding.confirm();
        Feeding.back(detail, edit);
        Screens.waitUntil(() -> text(detail, R.id.tx_memo).equals("after"));
        assertEquals("125 ml", text(detail, R.id.txtTotalAmount));
        assertEquals("Mixed milk", text(detail, R.id.txtFeedingType));
        assertEquals("06:30", text(detail, R.id.txtTime));

        detail.findViewById(R.id.btn_top_delete).performClick();
        Feeding.confirm();
        Feeding.back(history, detail);
        Screens.waitUntil(() -> history.findViewById(R.id.img_no_date).getVisibility() == View.VISIBLE);
    }

    @Test
    public void editSavesTheAmountInTheRecordsUnit() {
        BottleFeedingRequest.Create r = new BottleFeedingRequest.Create();
        // Unit 1 makes this record show as 4.0 oz.
        r.datetime = r.createdDatetimeOnDevice = DateTime.now();
        r.quantity = "4.0";
        r.quantityUnit = 1;
        r.feedingType = 0;
        Screens.call((api, cb) -> api.createBottleFeeding(Feeding.babyId(), r, cb));
        BottleHistoryActivity history = history();
        Feeding.rows(history, 1).getChildAt(0).performClick();
        BottleHistoryDetailActivity detail = Screens.next(history, BottleHistoryDetailActivity.class);
        detail.findViewById(R.id.btn_modified).performClick();
        BottleFeedingActivity edit = Screens.next(detail, BottleFeedingActivity.class);
        Screens.waitUntil(() -> text(edit, R.id.btnAmount).equals("4.0 oz"));
        // One up in oz moves by 0.2, so 4.0 oz becomes 4.2 oz and stays in oz when saved.
        edit.findViewById(R.id.btn_bottle_up).performClick();
        edit.findViewById(R.id.btn_save).performClick();
        Feeding.confirm();
        Feeding.back(detail, edit);
        // The pattern matches either an empty text or "4.0 oz", so the wait ends once the detail
        // shows the edited amount.
        Screens.waitUntil(() -> !text(detail, R.id.txtTotalAmount).matches("|4.0 oz"));
        assertEquals("4.2 oz", text(detail, R.id.txtTotalAmount));
    }

    @Test
    public void chartAndPeriodListReachEachOther() {
        add(TODAY, 100, 0, 60, "a");
        // weeks counts the month's 7-day rows, rounding up; week is today's row, with days 1-7 in
        // row 1 and days 8-14 in row 2. A 31-day month on the 15th gives weeks 5 and week 3.
        int month = TODAY.getMonthValue(), weeks = (TODAY.lengthOfMonth() + 6) / 7, week = (TODAY.getDayOfMonth() - 1) / 7 + 1;
        BottleHistoryActivity history = history();
        history.findViewById(R.id.btn_graph).performClick();
        BottleChartActivity chart = Screens.next(history, BottleChartActivity.class);
        settle();
        // The chart view is added as the only child of the chart container.
        assertEquals(1, ((LinearLayout) chart.findViewById(R.id.chart)).getChildCount());

        chart.findViewById(R.id.btn_monthly).performClick();
        Screens.waitUntil(() -> chart.findViewById(R.id.viewMonth).getVisibility() == View.VISIBLE);
        // Touching the centre of this week's slot at value 100 must select the seeded 100 ml
        // point.
        SeriesSelection p = point(chart, week, weeks, 100);
        assertEquals(week, p.getXValue(), 0);
        assertEquals(100, p.getValue(), 0);
        // The fifth week label shows only when the month has at least five week rows.
        assertEquals(weeks >= 5, chart.findViewById(R.id.txt5thWeek).getVisibility() == View.VISIBLE);

        chart.findViewById(R.id.btn_in_years).performClick();
        Screens.waitUntil(() -> chart.findViewById(R.id.viewYear).getVisibility() == View.VISIBLE);
        p = point(chart, month, 12, 100);
        assertEquals(month, p.getXValue(), 0);
        assertEquals(100, p.getValue(), 0);

        View listButton = chart.findViewById(R.id.btn_top_date);
        assertEquals(View.VISIBLE, listButton.getVisibility());
        listButton.performClick();
        // Opening the list finishes the chart, and the list's own button opens a new chart, so the
        // two swap rather than stack.
        assertTrue(chart.isFinishing());
        BottleListActivity list = Screens.next(chart, BottleListActivity.class);
        settle();
        // The list first shows 7 rows. The monthly button switches it to one row per week, and the
        // yearly one to 12 rows, one per month.
        Feeding.rows(list, 7);
        list.findViewById(R.id.btn_monthly).performClick();
        RecyclerView rows = Feeding.rows(list, weeks);
        assertEquals(list.getString(R.string.history_week1), Feeding.text(rows, 0, R.id.tx_title));
        // Today's record is in row week - 1, because rows are counted from 0.
        assertEquals("100 ml", Feeding.text(rows, week - 1, R.id.tx_total_value));
        list.findViewById(R.id.btn_in_years).performClick();
        rows = Feeding.rows(list, 12);
        assertEquals("100 ml", Feeding.text(rows, month - 1, R.id.tx_total_value));

        list.findViewById(R.id.btn_top_date).performClick();
        assertTrue(list.isFinishing());
        Screens.next(list, BottleChartActivity.class);
    }

    @Test
    public void amountRangeFutureDayAndRefusedDelete() {
        BottleFeedingActivity feeding = Robolectric.buildActivity(BottleFeedingActivity.class).setup().get();
        feeding.findViewById(R.id.btn_bottle_down).performClick();
        assertEquals("0 ml", text(feeding, R.id.btnAmount));
        feeding.findViewById(R.id.btnAmount).performClick();
        slide(feeding, 66);
        feeding.findViewById(R.id.btn_bottle_up).performClick();
        // At the slider's top value of 66 the amount is 330 ml, and a further up leaves it there.
        assertEquals("330 ml", text(feeding, R.id.btnAmount));
        String today = text(feeding, R.id.btnDate);
        feeding.findViewById(R.id.btnDate).performClick();
        Feeding.pickDate(TODAY.plusDays(1));
        // A future day is refused, so the date button keeps today's text.
        assertEquals(today, text(feeding, R.id.btnDate));

        add(TODAY, 80, 0, 60, "gone");
        BottleHistoryActivity history = history();
        View row = Feeding.rows(history, 1).getChildAt(0);
        row.performClick();
        BottleHistoryDetailActivity detail = Screens.next(history, BottleHistoryDetailActivity.class);
        // Tapping the same row twice opens two detail screens for one record.
        row.performClick();
        BottleHistoryDetailActivity other = Screens.next(history, BottleHistoryDetailActivity.class);
        other.findViewById(R.id.btn_top_delete).performClick();
        Feeding.confirm();
        Screens.waitUntil(other::isFinishing);
        // Resetting drops earlier toasts, so the wait below sees only the one from this delete.
        ShadowToast.reset();
        detail.findViewById(R.id.btn_top_delete).performClick();
        Feeding.confirm();
        Screens.waitUntil(() -> ShadowToast.getLatestToast() != null);
        TextView shown = ShadowToast.getLatestToast().getView().findViewById(android.R.id.message);
        // The second delete targets a record that is already gone. The refusal shows as a toast
        // with HttpMsg's text for 200020007, and the screen stays open.
        assertEquals(HttpMsg.getMsg(200020007), shown.getText().toString());
        assertFalse(detail.isFinishing());
    }
}
