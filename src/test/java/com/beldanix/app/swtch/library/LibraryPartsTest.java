/*
 * Exercises library helpers that no screen reaches, under Robolectric so that Android views and
 * the application context exist. The first test calls the JSON, number, date, device and
 * click-listener helpers directly with fixed inputs and compares what they return. The second
 * starts the stub API server, builds a Picasso instance around the OkHttp downloader, and loads
 * one image that exists and one that does not. Blocking loads go through offMain so they leave the
 * test thread.
 */
package com.beldanix.app.swtch.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import com.squareup.picasso.Downloader;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import app.net.okhttp.OkHttpDownloader;
import app.util.AppLog;
import app.util.ClickListeners;
import app.util.DeviceUtils;
import app.util.FormatUtils;
import app.util.JsonUtils;
import okhttp3.OkHttpClient;
import stubs.api.ApiServer;

/** Jobs 62-63: the library parts no screen calls. */
@RunWith(RobolectricTestRunner.class)
public class LibraryPartsTest {

    @Test
    public void utilHelpersComputeFromGivenValues() throws Exception {
        // The price is stored as a string, so the next line shows that getDouble converts numeric
        // text; "rows" holds one object for the array helper to read.
        JSONObject json = JsonUtils.JsonObjectUtils.parseJsonObject("{\"price\":\"2.5\",\"name\":\"milk\",\"rows\":[{\"n\":7}]}");
        assertEquals(2.5, JsonUtils.JsonObjectUtils.getDouble(json, "price"), 0);
        assertEquals("milk", JsonUtils.JsonObjectUtils.getString(json, "name"));
        // A key that is absent falls back to the given default 3 instead of failing.
        assertEquals(3, JsonUtils.JsonObjectUtils.getInt(json, "missing", 3));
        JSONArray rows = JsonUtils.JsonObjectUtils.getJsonArray(json, "rows");
        assertEquals(7, JsonUtils.JsonArrayUtils.getIntField(rows, 0, "n"));
        // putObject writes into the same JSONObject, so the following getInt reads 4 back.
        JsonUtils.JsonObjectUtils.putObject(json, "count", 4);
        assertEquals(4, JsonUtils.JsonObjectUtils.getInt(json, "count"));
        // Blank text and text that is not JSON both yield null rather than throwing.
        assertNull(JsonUtils.JsonObjectUtils.parseJsonObject("  "));
        assertNull(JsonUtils.JsonArrayUtils.parseJsonArray("not json"));

        // 1234567.8 rounds to 1234568 and gains thousands separators.
        assertEquals("1,234,568", FormatUtils.NumberUtils.formatNumber(1234567.8));
        // Blank input comes back empty, while text that is not a number is returned unchanged.
        assertEquals("", FormatUtils.NumberUtils.formatNumberString(" "));
        assertEquals("abc", FormatUtils.NumberUtils.formatNumberString("abc"));
        assertEquals("", FormatUtils.NumberUtils.formatPhoneNumber(null));
        // The input has a time part that the output pattern drops.
        assertEquals("2024/05/01", FormatUtils.DateUtils.convertDateFormat("2024-05-01 09:30:00", "yyyy/MM/dd"));
        assertEquals("May 2024", FormatUtils.DateUtils.convertDate("2024-05", "yyyy-MM", "MMM yyyy"));
        // Input that does not match the source pattern is returned as it was.
        assertEquals("x", FormatUtils.DateUtils.convertDate("x", "yyyy-MM", "MMM yyyy"));

        // The expected code and name are the ones the test build reports through the application
        // context.
        assertEquals(27, DeviceUtils.getVersionCode(RuntimeEnvironment.getApplication()));
        assertEquals("2.0.7", DeviceUtils.getVersionName(RuntimeEnvironment.getApplication()));
        // Only checks that logging an exception with a header does not throw.
        AppLog.logException("header", new Exception("boom"));

        View a = new View(RuntimeEnvironment.getApplication());
        View b = new View(RuntimeEnvironment.getApplication());
        // Clicking b through this listener selects b and clears a, so at most one view of the
        // group stays selected.
        View.OnClickListener exclusive = ClickListeners.selectExclusiveListener(a, b);
        exclusive.onClick(b);
        assertTrue(b.isSelected());
        assertFalse(a.isSelected());
        // The toggle listener flips the clicked view's state, so b goes from selected back to
        // unselected.
        ClickListeners.toggleSelectedListener().onClick(b);
        assertFalse(b.isSelected());
    }

    @Test
    public void picassoLoadsImagesThroughTheOkHttpDownloader() throws Exception {
        ApiServer server = ApiServer.start();
        try {
            OkHttpDownloader downloader = new OkHttpDownloader(new OkHttpClient());
            Picasso picasso = new Picasso.Builder(RuntimeEnvironment.getApplication()).downloader(downloader).build();
            // Only the id value differs: id 1 exists on the stub server and id 99 does not.
            String url = "https://app.example/v4/app/api/devices/patterns/image?appId=APP_ID_PLACEHOLDER&id=";
            // get() blocks, so it runs off the test thread; the stub image decodes to a width of
            // 64.
            Bitmap bitmap = offMain(() -> picasso.load(url + "1").get());
            assertNotNull(bitmap);
            assertEquals(64, bitmap.getWidth());
            try {
                // The executor wraps the downloader's failure in an ExecutionException, so its
                // cause is checked: a ResponseException whose message starts with the 404 status.
                offMain(() -> downloader.load(Uri.parse(url + "99"), 0));
                fail("a missing image must fail");
            } catch (java.util.concurrent.ExecutionException e) {
                assertTrue(e.getCause() instanceof Downloader.ResponseException);
                assertTrue(e.getCause().getMessage().startsWith("404"));
            }
        } finally {
            // Stopped in finally so that a failed assertion still releases the server.
            server.stop();
        }
    }

    /** Picasso refuses blocking loads on the main thread, as on a device. */
    private static <T> T offMain(Callable<T> call) throws Exception {
        // Each call makes a new single-thread executor and blocks on its future; a failure inside
        // the task comes back wrapped in ExecutionException.
        return Executors.newSingleThreadExecutor().submit(call).get();
    }
}
