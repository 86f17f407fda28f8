/*
 * Tests the stored-milk inventory screen for a signed-in account whose pumping records are seeded
 * on the stub server. The screen loads records asynchronously, so every check first waits on the
 * adapter's item count before reading rows. row forces a measure and layout so that view holders
 * exist, and text reads one TextView inside a row. The tests cover grouping, totals and alert
 * dates per storage tab, discarding through the confirm dialog, a reload racing with a scroll, and
 * loading a second page beyond 200 rows.
 */
package com.beldanix.app.swtch.pumping;

import static com.beldanix.app.swtch.pumping.PumpingRecordTest.click;
import static com.beldanix.app.swtch.pumping.PumpingRecordTest.clickIn;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.beldanix.app.swtch.R;
import com.beldanix.app.swtch.Screens;
import com.beldanix.app.swtch.activity.inventory.InventoryActivity;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;

import stubs.api.ApiServer;

/** Job 43: the milk inventory, its tabs and discarding stored milk. */
@RunWith(RobolectricTestRunner.class)
public class InventoryTest {
    private ApiServer server;

    @Before
    public void setUp() {
        server = ApiServer.start();
        // Every test needs a signed-in account on this server before the screen is built.
        SignedIn.mother(server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static View row(RecyclerView rows, int position) {
        // A RecyclerView creates view holders only during layout, so an exact 600x2000 measure and
        // layout is forced before each lookup; without it the holder for the position could be
        // null.
        rows.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 600, 2000);
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void storedMilkTabsAndDiscard() {
        // The fridge record is three days old and the freezer record one day old.
        LocalDate fridgeDay = LocalDate.now().minusDays(3), freezerDay = LocalDate.now().minusDays(1);
        // As the rows below show, codes 2 and 2 land in the fridge and 2 and 1 in the freezer; the
        // total is 30+40 from the fridge plus 50+50 from the freezer, which gives 170 ml.
        SignedIn.record(fridgeDay.toString(), 30, 40, 2, 2);
        SignedIn.record(freezerDay.toString(), 50, 50, 2, 1);
        SignedIn.record(freezerDay.toString(), 10, 10, 1, null); // fed: not in the inventory
        InventoryActivity inv = Robolectric.buildActivity(InventoryActivity.class).setup().get();
        RecyclerView rows = inv.findViewById(R.id.recycler_view);
        // Only the two stored records become rows.
        Screens.waitUntil(() -> rows.getAdapter().getItemCount() == 2);
        assertEquals("170 ml", PumpControlTest.text(inv, R.id.txtTotal));

        // The freezer row is at position 0 and the fridge row at position 1.
        View freezer = row(rows, 0), fridge = row(rows, 1);
        assertEquals("2", text(freezer, R.id.txtCount));
        assertEquals("Freezer", text(freezer, R.id.txtStoreType));
        assertEquals("100ml", text(freezer, R.id.txtTotal));
        // The freezer alert is 14 days after its record day and has not passed, so its warning is
        // invisible; the fridge alert is one day after at 09:00 and has already passed.
        assertEquals(freezerDay.plusDays(14).toString().replace('-', '.'), text(freezer, R.id.txtWarningTime));
        assertEquals(View.INVISIBLE, freezer.findViewById(R.id.btnWarning).getVisibility());
        assertEquals("1", text(fridge, R.id.txtCount));
        assertEquals("Fridge", text(fridge, R.id.txtStoreType));
        assertEquals(fridgeDay.plusDays(1).toString().replace('-', '.') + " 09:00", text(fridge, R.id.txtWarningTime));
        assertEquals(View.VISIBLE, fridge.findViewById(R.id.btnWarning).getVisibility()); // past its alert date

        // Each tab reloads the list, so the wait checks both the count and the row content to
        // avoid reading the previous tab's row.
        click(inv, R.id.viewFreezer);
        Screens.waitUntil(() -> rows.getAdapter().getItemCount() == 1 && text(row(rows, 0), R.id.txtCount).equals("2"));
        assertEquals("100 ml", PumpControlTest.text(inv, R.id.txtTotal));
        click(inv, R.id.viewFridge);
        Screens.waitUntil(() -> rows.getAdapter().getItemCount() == 1 && text(row(rows, 0), R.id.txtCount).equals("1"));
        click(inv, R.id.viewAll);
        Screens.waitUntil(() -> rows.getAdapter().getItemCount() == 2);

        // Deleting the fridge row asks for confirmation; Esc cancels it, so its server record
        // keeps status 1.
        row(rows, 1).findViewById(R.id.btnDelete).performClick();
        clickIn(ShadowDialog.getLatestDialog(), R.id.btn_esc);
        assertEquals(1, server.records(SignedIn.PHONE, "pumping").stream()
                .filter(r -> r.get("preservationStatus").getAsInt() == 1 && r.get("preservationType").getAsInt() == 2).count());
        row(rows, 1).findViewById(R.id.btnDelete).performClick();
        // OK discards the fridge record, which was seeded first: the list keeps only the freezer
        // row, and the server's first record gets status 2 and preservation number "1".
        clickIn(ShadowDialog.getLatestDialog(), R.id.btn_ok);
        Screens.waitUntil(() -> rows.getAdapter().getItemCount() == 1);
        assertEquals("Removed", Screens.toastText());
        JsonObject discarded = server.records(SignedIn.PHONE, "pumping").get(0);
        assertEquals(2, discarded.get("preservationStatus").getAsInt());
        assertEquals("1", discarded.get("preservationNumber").getAsString());
        assertEquals("2", text(row(rows, 0), R.id.txtCount));
    }

    @Test
    public void rowsScrolledWhileAnotherTabLoads() {
        // One freezer record and one fridge record.
        SignedIn.record(LocalDate.now().minusDays(1).toString(), 10, 10, 2, 1);
        SignedIn.record(LocalDate.now().minusDays(2).toString(), 10, 10, 2, 2);
        InventoryActivity inv = Robolectric.buildActivity(InventoryActivity.class).setup().get();
        RecyclerView rows = inv.findViewById(R.id.recycler_view);
        Screens.waitUntil(() -> rows.getAdapter().getItemCount() == 2);
        // A 40 px viewport is laid out, then the view scrolls past the content while the fridge
        // reload is still pending; the reply must still leave a single row.
        rows.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 600, 40);
        inv.findViewById(R.id.viewFridge).performClick(); // the list reloads
        rows.scrollBy(0, 500); // before the reply
        Screens.waitUntil(() -> rows.getAdapter().getItemCount() == 1);
    }

    @Test
    public void morePagesLoadAtTheEndOfTheList() {
        // 201 freezer records, each with 1 + 1 ml.
        for (int i = 0; i < 201; i++) SignedIn.record(LocalDate.now().minusDays(1).toString(), 1, 1, 2, 1);
        InventoryActivity inv = Robolectric.buildActivity(InventoryActivity.class).setup().get();
        RecyclerView rows = inv.findViewById(R.id.recycler_view);
        // The first page stops at 200 items.
        Screens.waitUntil(() -> rows.getAdapter().getItemCount() == 200); // a full page
        // Scrolling to the last row and laying it out triggers the request for the next page.
        rows.scrollToPosition(199);
        row(rows, 199);
        Screens.waitUntil(() -> rows.getAdapter().getItemCount() == 201);
        // 201 records at 2 ml each make 402 ml, which matches only if both pages are counted.
        assertEquals("402 ml", PumpControlTest.text(inv, R.id.txtTotal)); // both pages
    }
}
