/*
 * Drives the breast-feeding screens under Robolectric against a stub API server, signing in
 * through Feeding before each test and stopping the server after it. Records are made in one of
 * two ways: through the feeding form's timers, pickers and memo, or straight through the API by
 * add. They are then read back from the history list, the detail screen and the edit form.
 * Screen-to-screen results are handed over by hand with Feeding.back, because the tests drive each
 * activity themselves. Two tests sleep for real time because the timers count wall-clock seconds.
 */
package com.beldanix.app.swtch.feeding;

import static com.beldanix.app.swtch.feeding.Feeding.TODAY;
import static com.beldanix.app.swtch.feeding.Feeding.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.beldanix.app.swtch.R;
import com.beldanix.app.swtch.Screens;
import com.beldanix.app.swtch.activity.breast_feeing.BreastFeedingActivity;
import com.beldanix.app.swtch.activity.breast_feeing.BreastHistoryActivity;
import com.beldanix.app.swtch.activity.breast_feeing.BreastHistoryDetailActivity;
import com.beldanix.app.swtch.data.net.model.BreastFeedingRequest;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.time.LocalDate;

import stubs.api.ApiServer;

/** Jobs 31-33: breast feeding recorded, listed by day, shown, edited and deleted. */
@RunWith(RobolectricTestRunner.class)
public class BreastFeedingTest {
    /**
     * Replaced in every setUp and stopped in tearDown; one test also stops it mid-test so that a
     * request gets no answer.
     */
    private ApiServer server;

    @Before
    public void setUp() {
        // Must run before signIn, since the sign-in, the profile update and the baby creation all
        // go through this server.
        server = ApiServer.start();
        Feeding.signIn(server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Creates a record for the current baby without the form. The time is fixed at 09:15 on the
     * given day, and durations are in seconds, so 60 shows as 01:00 and 61 as 01:01.
     */
    private static void add(LocalDate day, int left, int right, String note) {
        BreastFeedingRequest.Create r = new BreastFeedingRequest.Create();
        // Joda months are 1-based like getMonthValue, so no offset is needed here, unlike the
        // DatePickerDialog calls that subtract one.
        r.datetime = new DateTime(day.getYear(), day.getMonthValue(), day.getDayOfMonth(), 9, 15);
        r.createdDatetimeOnDevice = DateTime.now();
        r.durationSecLeft = left;
        r.durationSecRight = right;
        r.note = note;
        // babyId reads the baby that signIn stored, so add only works after setUp has run.
        Screens.call((api, cb) -> api.createBreastFeeding(Feeding.babyId(), r, cb));
    }

    /** The history screen as the home menu opens it. */
    private static BreastHistoryActivity history() {
        // setup() runs create, start and resume, so the first list request is made here; callers
        // still wait for its answer.
        return Robolectric.buildActivity(BreastHistoryActivity.class).setup().get();
    }

    @Test
    public void timersAndPickersSaveARecord() throws InterruptedException {
        BreastHistoryActivity history = history();
        // The empty-history marker must show first, proving no record exists before the form is
        // used.
        Screens.waitUntil(() -> history.findViewById(R.id.img_no_date).getVisibility() == View.VISIBLE);
        history.findViewById(R.id.btnRecord).performClick();
        BreastFeedingActivity feeding = Screens.next(history, BreastFeedingActivity.class);

        // Starting the left timer relabels its button to Stop.
        feeding.findViewById(R.id.btn_left_start).performClick();
        assertEquals("Stop", text(feeding, R.id.btn_left_start));
        // The latest dialog before and after tapping the left time must be the same object, which
        // shows no duration picker opened while the timer runs.
        Dialog before = Feeding.dialog();
        feeding.findViewById(R.id.tx_left_time).performClick();
        assertSame("no picker while the left timer runs", before, Feeding.dialog());
        // A little over one real second lets the running timer count one whole second, so stopping
        // it shows 00:01.
        Thread.sleep(1100);
        feeding.findViewById(R.id.btn_left_start).performClick();
        assertEquals("00:01", text(feeding, R.id.tx_left_time));

        feeding.findViewById(R.id.tx_right_time).performClick();
        // Minutes 2 and seconds 5 read back as zero-padded mm:ss, that is 02:05.
        Feeding.pickDuration(2, 5);
        assertEquals("02:05", text(feeding, R.id.tx_right_time));
        LocalDate yesterday = TODAY.minusDays(1);
        feeding.findViewById(R.id.btnDate).performClick();
        // Yesterday at 08:30 replaces the form's default date and time, and is what the history
        // row must show.
        Feeding.pickDate(yesterday);
        feeding.findViewById(R.id.btnTime).performClick();
        Feeding.pickTime(8, 30);
        ((EditText) feeding.findViewById(R.id.edit_memo)).setText("calm");
        feeding.findViewById(R.id.btn_save).performClick();
        // Save only asks first; the record is sent once OK is tapped.
        Feeding.confirm();
        // The finished form's result goes to history, which is then expected to list the new
        // record.
        Feeding.back(history, feeding);

        RecyclerView rows = Feeding.rows(history, 1);
        // The row shows the day as yyyy.MM.dd, the ISO day with its dashes swapped for dots, then
        // the time.
        assertEquals(yesterday.toString().replace('-', '.') + " 08:30", Feeding.text(rows, 0, R.id.tx_date));
        assertEquals("00:01", Feeding.text(rows, 0, R.id.tx_left_time));
        assertEquals("02:05", Feeding.text(rows, 0, R.id.tx_right_time));
    }

    @Test
    public void leavingTheScreenStopsItsRunningTimer() throws InterruptedException {
        // Built on its own, without history, since only the timer's life is under test.
        ActivityController<BreastFeedingActivity> screen = Robolectric.buildActivity(BreastFeedingActivity.class).setup();
        screen.get().findViewById(R.id.btn_left_start).performClick();
        // The label's text just after the start is the baseline it must keep.
        String shown = text(screen.get(), R.id.tx_left_time);
        // Leaves the screen in the order the system uses, ending in destroy.
        screen.pause().stop().destroy();
        Thread.sleep(1100);
        // Runs any queued main-looper work after more than a second; a tick still scheduled would
        // change the label and fail the assert.
        ShadowLooper.idleMainLooper();
        assertEquals(shown, text(screen.get(), R.id.tx_left_time));
    }

    @Test
    public void historyFiltersByDay() {
        // Two days apart: today has 60 s on the left, and two days ago has 120 s on the right, so
        // each row is known by its times.
        add(TODAY, 60, 0, "a");
        add(TODAY.minusDays(2), 0, 120, "b");
        BreastHistoryActivity history = history();
        // With no day filter both records show.
        Feeding.rows(history, 2);

        history.findViewById(R.id.btn_top_date).performClick();
        // Filtered to two days ago, only the second record stays, and its 120 s right time reads
        // 02:00.
        Feeding.pickDate(TODAY.minusDays(2));
        RecyclerView rows = Feeding.rows(history, 1);
        assertEquals("02:00", Feeding.text(rows, 0, R.id.tx_right_time));

        history.findViewById(R.id.btn_top_date).performClick();
        // The date dialog's neutral button (button3) is expected to drop the filter, bringing both
        // rows back.
        Feeding.dialog().findViewById(android.R.id.button3).performClick();
        Feeding.rows(history, 2);
    }

    @Test
    public void historyLoadsThePageAfterAFullOne() {
        // 201 records, one more than the 200-row page pagesOn waits for, so the second page must
        // bring exactly one.
        for (int i = 0; i < 201; i++) add(TODAY, 60, 0, "r" + i);
        Feeding.pagesOn(history());
    }

    @Test
    public void dayPickedWithoutAnAnswerLeavesNoStaleRows() {
        for (int i = 0; i < 5; i++) add(TODAY, 60, 0, "r" + i);
        BreastHistoryActivity history = history();
        RecyclerView list = Feeding.rows(history, 5);
        // Laid out short, so that only the top rows are bound and a scroll must bind more from the
        // adapter's data.
        Feeding.shortList(list);
        // With the server down, the request for the new day gets no answer.
        server.stop();
        history.findViewById(R.id.btn_top_date).performClick();
        Feeding.pickDate(TODAY.minusDays(1));
        // If the adapter still held the old day's five rows, this scroll would bind them; the list
        // must show none instead.
        list.scrollBy(0, 2000);
        assertEquals(0, list.getChildCount());
    }

    @Test
    public void detailEditsAndDeletes() {
        add(TODAY, 61, 62, "before");
        BreastHistoryActivity history = history();
        // The only row opens its detail.
        Feeding.rows(history, 1).getChildAt(0).performClick();
        BreastHistoryDetailActivity detail = Screens.next(history, BreastHistoryDetailActivity.class);
        Screens.waitUntil(() -> text(detail, R.id.tx_memo).equals("before"));
        // 61 s on the left reads 01:01.
        assertEquals("01:01", text(detail, R.id.tx_left_time));

        detail.findViewById(R.id.btn_modified).performClick();
        BreastFeedingActivity edit = Screens.next(detail, BreastFeedingActivity.class);
        Screens.waitUntil(() -> text(edit, R.id.edit_memo).equals("before"));
        // In edit mode the left timer's start button is hidden; the times change only through the
        // picker.
        assertEquals(View.GONE, edit.findViewById(R.id.btn_left_start).getVisibility());
        assertEquals("01:02", text(edit, R.id.tx_right_time));
        edit.findViewById(R.id.tx_left_time).performClick();
        // The left side becomes 3:00 (180 s), while the right keeps 62 s, which the detail must
        // still show as 01:02.
        Feeding.pickDuration(3, 0);
        ((EditText) edit.findViewById(R.id.edit_memo)).setText("after");
        edit.findViewById(R.id.btn_save).performClick();
        Feeding.confirm();
        // The edit's result goes back to the detail, which is expected to reload the record.
        Feeding.back(detail, edit);
        Screens.waitUntil(() -> text(detail, R.id.tx_memo).equals("after"));
        assertEquals("03:00", text(detail, R.id.tx_left_time));
        assertEquals("01:02", text(detail, R.id.tx_right_time));

        detail.findViewById(R.id.btn_top_delete).performClick();
        Feeding.confirm();
        // After the delete the detail finishes; once its result reaches history, the list's only
        // record is gone and the empty marker shows.
        Feeding.back(history, detail);
        Screens.waitUntil(() -> history.findViewById(R.id.img_no_date).getVisibility() == View.VISIBLE);
    }
}
