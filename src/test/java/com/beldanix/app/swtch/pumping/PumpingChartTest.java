/*
 * Checks the pumping chart and per-period list screens for week, month and year against two
 * records seeded on a local ApiServer. setUp searches past years, starting one year back, for the
 * first year that has both a month touching six Monday-first weeks and one touching five. It then
 * seeds 30+40 ml on the 9th and 50+50 ml on the 20th of that five-week month. Tests reach that
 * year and those months through the same list dialogs a user taps, via pick, and read chart points
 * with valueAt by touching the drawn chart. Expected totals follow from the seed: 70 ml in week 2
 * (days 8 to 14), 100 ml in days 15 to 21, and 170 ml for the month.
 */
package com.beldanix.app.swtch.pumping;

import static com.beldanix.app.swtch.pumping.PumpControlTest.text;
import static com.beldanix.app.swtch.pumping.PumpingRecordTest.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.beldanix.app.swtch.R;
import com.beldanix.app.swtch.Screens;
import com.beldanix.app.swtch.activity.pumping.HistoryActivity;
import com.beldanix.app.swtch.activity.pumping.HistoryChartActivity;
import com.beldanix.app.swtch.activity.pumping.HistoryListActivity;

import org.achartengine.GraphicalView;
import org.achartengine.model.SeriesSelection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.time.YearMonth;

import stubs.api.ApiServer;

/** Jobs 23, 29, 30: the pumping chart and the per-period list, their period pickers, reached from each other. */
@RunWith(RobolectricTestRunner.class)
public class PumpingChartTest {
    private ApiServer server;
    /**
     * yearsBack serves both to compute the year and as the year picker's list position, so
     * position 0 is expected to hold the current year.
     */
    private int yearsBack, sixWeekMonth, fiveWeekMonth;
    private YearMonth month;

    @Before
    public void setUp() {
        server = ApiServer.start();
        SignedIn.mother(server);
        // a past year on the year picker with a month spanning six Monday-first weeks and one spanning five
        for (yearsBack = 1; yearsBack < 10; yearsBack++) {
            int year = LocalDate.now().getYear() - yearsBack;
            // Reset for each year tried, so a month found in an earlier year never carries into a
            // later one.
            sixWeekMonth = fiveWeekMonth = 0;
            for (int m = 1; m <= 12; m++) {
                int weeks = weeks(YearMonth.of(year, m));
                // Only the first month of each kind in the year is kept.
                if (weeks == 6 && sixWeekMonth == 0) sixWeekMonth = m;
                if (weeks == 5 && fiveWeekMonth == 0) fiveWeekMonth = m;
            }
            // Stops at the first year that has both kinds; yearsBack keeps that value for the
            // tests.
            if (sixWeekMonth > 0 && fiveWeekMonth > 0) break;
        }
        month = YearMonth.of(LocalDate.now().getYear() - yearsBack, fiveWeekMonth);
        // The second and third arguments are left and right amounts in ml, the fourth the purpose.
        SignedIn.record(month.atDay(9).toString(), 30, 40, 1, null);
        SignedIn.record(month.atDay(20).toString(), 50, 50, 1, null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Calendar weeks (Monday first) that the month touches. */
    private static int weeks(YearMonth m) {
        // The +6 rounds up to whole weeks. A 31-day month starting Wednesday (value 3) gives
        // (2+31+6)/7 = 5; starting Saturday (6) gives (5+31+6)/7 = 6; a 28-day February starting
        // Monday gives (0+28+6)/7 = 4.
        return (m.atDay(1).getDayOfWeek().getValue() - 1 + m.lengthOfMonth() + 6) / 7;
    }

    /** Picks an entry of the list dialog a label opens; returns how many it offered. */
    public static int pick(Activity a, int label, int index) {
        click(a, label);
        Dialog d = ShadowDialog.getLatestDialog();
        RecyclerView list = d.findViewById(R.id.recycler_view);
        // Measured and laid out at a fixed 600x2000 so the RecyclerView binds holders;
        // findViewHolderForAdapterPosition returns null for positions that were never laid out.
        // The index is a 0-based adapter position, so month m is m-1.
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 600, 2000);
        list.findViewHolderForAdapterPosition(index).itemView.performClick();
        return list.getAdapter().getItemCount();
    }

    /** Waits until the chart shows {@code value} as the highest point at x, on an axis of {@code points}. */
    private static void shows(HistoryChartActivity c, int x, int points, double value) {
        // NaN never equals a number, so the wait keeps polling until a chart of the right axis is
        // drawn and shows the value.
        Screens.waitUntil(() -> valueAt(c, x, points) == value);
    }

    /** Touches the chart's top edge above point x: the highest value there (NaN: no chart of that axis yet). */
    private static double valueAt(HistoryChartActivity c, int x, int points) {
        // No child yet means the chart for this period has not been built.
        if (((LinearLayout) c.findViewById(R.id.chart)).getChildCount() == 0) return Double.NaN;
        GraphicalView chart = (GraphicalView) ((LinearLayout) c.findViewById(R.id.chart)).getChildAt(0);
        chart.measure(View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(240, View.MeasureSpec.EXACTLY));
        chart.layout(0, 0, 700, 240);
        // Aims at the centre of x's slot: for x=2 of 7 points on 700 px, (1.5/7)*700 = 150. The
        // touch is at y=0, the chart's top edge.
        float sx = (float) ((x - 0.5) / points * 700);
        long now = SystemClock.uptimeMillis();
        chart.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, sx, 0, 0));
        SeriesSelection s = chart.getCurrentSeriesAndPoint();
        // A touch that resolves to another x yields NaN, so shows keeps waiting instead of
        // accepting a neighbour's value.
        return s.getXValue() == x ? s.getValue() : Double.NaN;
    }

    @Test
    public void chartForWeekMonthAndYear() {
        HistoryActivity h = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        click(h, R.id.btn_graph);
        HistoryChartActivity c = Screens.next(h, HistoryChartActivity.class);

        pick(c, R.id.tx_year, yearsBack);
        pick(c, R.id.tx_month, sixWeekMonth - 1);
        // In a six-week month the sixth-week label is visible and the week dialog offers six
        // entries.
        assertEquals(View.VISIBLE, c.findViewById(R.id.txt6thWeek).getVisibility());
        assertEquals(6, pick(c, R.id.tx_week, 0));
        pick(c, R.id.tx_month, fiveWeekMonth - 1);
        assertEquals(View.GONE, c.findViewById(R.id.txt6thWeek).getVisibility());
        assertEquals(5, pick(c, R.id.tx_week, 1)); // week 2: the 7 days from the 8th
        assertEquals("Week 2", text(c, R.id.tx_week));
        // In week view x counts the days of the week: the 9th is the second day of 8 to 14,
        // holding 30+40 = 70.
        shows(c, 2, 7, 70);

        click(c, R.id.btn_monthly);
        // In month view x is the week of the month, with 5 points for a five-week month.
        shows(c, 3, 5, 100); // days 15-21
        assertEquals(View.VISIBLE, c.findViewById(R.id.viewMonth).getVisibility());

        click(c, R.id.btn_in_years);
        // In year view x is the month; 70+100 = 170. Next moves to the following year, which has
        // no records and so shows 0, and Back returns to 170.
        shows(c, fiveWeekMonth, 12, 170);
        assertEquals(View.VISIBLE, c.findViewById(R.id.viewYear).getVisibility());
        click(c, R.id.btnNext);
        shows(c, fiveWeekMonth, 12, 0);
        click(c, R.id.btnBack);
        shows(c, fiveWeekMonth, 12, 170);
    }

    @Test
    public void ounceChartFitsTotalsOverFifty() {
        SignedIn.record(LocalDate.now().toString(), 1479, 1479, 1, null); // 50 oz a side
        // The record is seeded first and the display unit switched to ounces afterwards.
        SignedIn.ounces();
        HistoryChartActivity c = Robolectric.buildActivity(HistoryChartActivity.class).setup().get();
        click(c, R.id.btn_in_years);
        shows(c, LocalDate.now().getMonthValue(), 12, 100); // the total below the top edge, not a side at it
    }

    /** The background of a view in its present state: the chosen tab shows apart from the others. */
    private static int colour(Activity a, int id) {
        // getCurrent picks the drawable for the view's present state, so the chosen tab's colour
        // differs from an unchosen one.
        return ((GradientDrawable) a.findViewById(id).getBackground().getCurrent()).getColor().getDefaultColor();
    }

    @Test
    public void monthModeFollowsTheWeeksOfEachMonth() {
        HistoryChartActivity c = Robolectric.buildActivity(HistoryChartActivity.class).setup().get();
        pick(c, R.id.tx_year, yearsBack);
        pick(c, R.id.tx_month, fiveWeekMonth - 1);
        click(c, R.id.btn_monthly);
        assertNotEquals(colour(c, R.id.btn_weekly), colour(c, R.id.btn_monthly));
        pick(c, R.id.tx_month, sixWeekMonth - 1);
        assertEquals(View.VISIBLE, c.findViewById(R.id.txt6thWeek).getVisibility());
        click(c, R.id.btnNext); // a month after a six-week month has five weeks or fewer
        assertEquals(View.GONE, c.findViewById(R.id.txt6thWeek).getVisibility());
        click(c, R.id.btn_weekly);
        // The expected week count is computed from the month after the six-week month, where Next
        // left the picker.
        YearMonth next = YearMonth.of(LocalDate.now().getYear() - yearsBack, sixWeekMonth).plusMonths(1);
        assertEquals(weeks(next), pick(c, R.id.tx_week, 0));
        assertEquals("Week 1", text(c, R.id.tx_week));
    }

    @Test
    public void listPerPeriodAndBackToTheChart() {
        HistoryChartActivity c = Robolectric.buildActivity(HistoryChartActivity.class).setup().get();
        // The chart screen labels its top button List and finishes itself when it opens the list.
        assertEquals("List", text(c, R.id.btn_top_date));
        click(c, R.id.btn_top_date);
        assertTrue(c.isFinishing());
        HistoryListActivity l = Screens.next(c, HistoryListActivity.class);
        RecyclerView rows = l.findViewById(R.id.recycler_view);

        pick(l, R.id.tx_year, yearsBack);
        click(l, R.id.btn_monthly);
        pick(l, R.id.tx_month, fiveWeekMonth - 1);
        // Rows load asynchronously, so the wait checks both the row count (five weeks) and the
        // content; row 1 is week 2 with 70 ml, row 2 holds 100 ml.
        Screens.waitUntil(() -> rows.getAdapter().getItemCount() == 5 && row(rows, 1, R.id.txtTotal).equals("70 ml"));
        assertEquals("Week 2", row(rows, 1, R.id.tx_title));
        assertEquals("100 ml", row(rows, 2, R.id.txtTotal));

        click(l, R.id.btn_weekly);
        pick(l, R.id.tx_week, 1);
        // In week view there are seven day rows; row 1 is the 9th, with 30 ml on the left.
        Screens.waitUntil(() -> rows.getAdapter().getItemCount() == 7 && row(rows, 1, R.id.txtTotal).equals("70 ml"));
        assertEquals("L 30 ml", "L " + row(rows, 1, R.id.txtLeft));

        click(l, R.id.btn_in_years);
        // Twelve month rows, each at position month-1.
        Screens.waitUntil(() -> rows.getAdapter().getItemCount() == 12
                && row(rows, fiveWeekMonth - 1, R.id.txtTotal).equals("170 ml"));

        assertEquals("Graph", text(l, R.id.btn_top_date));
        click(l, R.id.btn_top_date);
        Screens.next(l, HistoryChartActivity.class);
    }

    private static String row(RecyclerView rows, int position, int id) {
        // Laid out 3000 px tall so all twelve month rows get holders; a missing holder returns an
        // empty string, so a polling caller keeps waiting instead of failing on null.
        rows.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 600, 3000);
        RecyclerView.ViewHolder holder = rows.findViewHolderForAdapterPosition(position);
        return holder == null ? "" : ((TextView) holder.itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void weekStepsCrossMonthsAndYears() {
        HistoryListActivity l = Robolectric.buildActivity(HistoryListActivity.class).setup().get();
        int year = LocalDate.now().getYear() - yearsBack;
        pick(l, R.id.tx_year, yearsBack);
        pick(l, R.id.tx_month, 0);
        pick(l, R.id.tx_week, 0);
        // From week 1 of January, Back crosses into the last week of December of the year before;
        // Next returns to week 1 of January.
        click(l, R.id.btnBack);
        assertEquals((year - 1) + " year", text(l, R.id.tx_year));
        assertEquals("12 month", text(l, R.id.tx_month));
        assertEquals("Week " + weeks(YearMonth.of(year - 1, 12)), text(l, R.id.tx_week));
        click(l, R.id.btnNext);
        assertEquals(year + " year", text(l, R.id.tx_year));
        assertEquals("1 month", text(l, R.id.tx_month));
        assertEquals("Week 1", text(l, R.id.tx_week));
    }
}
