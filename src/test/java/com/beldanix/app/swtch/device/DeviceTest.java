/*
 * Tests the device type list, pump registration, custom pattern transfer and connected device
 * list. They run against an ApiServer started for each test and PumpPeer instances that advertise
 * as pumps. Each test begins signed in under one phone number. The server's bound devices are read
 * back through the app's getDevices call, and pump.frames(code) gives the frames the pump got with
 * a given code. The until helper moves the looper clock ahead 500 ms per check, so scans, timers
 * and the pump's pushes come due while it waits.
 */
package com.beldanix.app.swtch.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.beldanix.app.swtch.R;
import com.beldanix.app.swtch.Screens;
import com.beldanix.app.swtch.activity.device.ConnectedDeviceListActivity;
import com.beldanix.app.swtch.activity.device.DeviceRegistrationActivity;
import com.beldanix.app.swtch.activity.device.DeviceTypeActivity;
import com.beldanix.app.swtch.activity.my_setting.MySettingActivity;
import com.beldanix.app.swtch.activity.pumping.PumpingActivity;
import com.beldanix.app.swtch.common.dialog.CommonDialog;
import com.beldanix.app.swtch.data.net.model.DeviceResponse;
import com.beldanix.app.swtch.utils.SharedPrefUtil;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import stubs.api.ApiServer;
import stubs.pump.PumpPeer;

/** Jobs 50-53: the device screens, against the API stand-in and the pump stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    /**
     * Accounts are created and signed in under this number, and bindDevice uses it to put devices
     * on that account.
     */
    private static final String PHONE = "13800000000";
    private ApiServer server;

    @Before
    public void setUp() {
        // A new server for each test keeps accounts and bound devices from carrying over between
        // tests; tearDown stops it.
        server = ApiServer.start();
        Screens.signIn(server, PHONE, "abc123");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Lets looper time pass (500 ms a step: frames, scans, the pump's timers) until the condition holds. */
    private static void until(BooleanSupplier condition) {
        Screens.waitUntil(() -> {
            // Each check first moves the main looper 500 ms ahead, so a 10 s delayed post comes
            // due after about 20 checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return condition.getAsBoolean();
        });
    }

    /** The user's devices on the server, read through the app's own call. */
    private static List<DeviceResponse> devices() {
        // The type argument casts the answer's data to DeviceResponse.List; a failed call throws
        // the AssertionError raised in Screens.call.
        return Screens.<DeviceResponse.List>call((api, cb) -> api.getDevices(cb)).devices;
    }

    /** Opens registration, taps OK and lets the 10 s scan and what follows run to the step. */
    private static DeviceRegistrationActivity register(String step) {
        DeviceRegistrationActivity reg = Robolectric.buildActivity(DeviceRegistrationActivity.class).setup().get();
        TextView stepView = reg.findViewById(R.id.txt_progress_step);
        reg.findViewById(R.id.user_action_button).performClick();
        // In these tests the step reads "4" when registration succeeds and "!" when it is refused.
        // The wait covers the scan and every request after it.
        until(() -> stepView.getText().toString().equals(step));
        return reg;
    }

    private static String prompt(DeviceRegistrationActivity reg) {
        return ((TextView) reg.findViewById(R.id.txt_prompt_message)).getText().toString();
    }

    private static String text(RecyclerView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void deviceTypeShowsRegisteredStateAndOpensRegistration() {
        ActivityController<DeviceTypeActivity> controller = Robolectric.buildActivity(DeviceTypeActivity.class).setup();
        DeviceTypeActivity types = controller.get();
        RecyclerView list = types.findViewById(R.id.recycler_view);
        // The list fills from a request, so the wait lets the answer arrive before the first row
        // is read.
        Screens.waitUntil(() -> list.getChildCount() == 1);
        assertEquals("Breast pump", text(list, 0, R.id.txt_device_name));
        assertEquals("Not registered", text(list, 0, R.id.txt_status));

        // registered meanwhile: the list is read again on resume
        server.bindDevice(PHONE, "0102030405060708", "BPS-PIGEON");
        // Pausing and resuming runs onResume again, which reloads the list so it shows the newly
        // bound state.
        controller.pause().resume();
        Screens.waitUntil(() -> text(list, 0, R.id.txt_status).equals("Registered"));
        list.getChildAt(0).performClick();
        Screens.next(types, DeviceRegistrationActivity.class);
    }

    @Test
    public void factoryPumpGetsACodeFromTheServerWrittenToItThenBound() {
        PumpPeer.hostReady(RuntimeEnvironment.getApplication());
        PumpPeer pump = PumpPeer.advertise(RuntimeEnvironment.getApplication(), "FFFFFFFFFFFFFFFF");
        DeviceRegistrationActivity reg = register("4");
        assertEquals(reg.getString(R.string.message_dev003_done), prompt(reg));

        List<byte[]> a6 = pump.frames(0xA6);
        assertFalse(a6.isEmpty());
        // Bytes 2 through 9 of the first 0xA6 frame hold the code the app wrote, turned into hex.
        // It must differ from the all-F code the pump advertised and match what the pump now
        // holds.
        String written = PumpPeer.hexString(Arrays.copyOfRange(a6.get(0), 2, 10));
        assertNotEquals("FFFFFFFFFFFFFFFF", written);
        assertEquals(written, pump.code());
        assertEquals(1, pump.frames(0x5E).size()); // the AE 01 push acked
        List<DeviceResponse> devices = devices();
        assertEquals(1, devices.size());
        // The bound code is compared in lowercase, as pumpWithACodeIsBoundWithIt also does for a
        // code advertised in uppercase.
        assertEquals(written.toLowerCase(), devices.get(0).deviceCode);
        assertEquals("BPS-PIGEON", devices.get(0).deviceType);
    }

    @Test
    public void pumpWithACodeIsBoundWithIt() {
        PumpPeer.hostReady(RuntimeEnvironment.getApplication());
        PumpPeer pump = PumpPeer.advertise(RuntimeEnvironment.getApplication(), "BPD-PIGEON", "0A1B2C3D4E5F6071");
        DeviceRegistrationActivity reg = register("4");
        assertEquals(reg.getString(R.string.message_dev003_done), prompt(reg));
        // A pump that already has its own code gets no 0xA6 frame, so nothing is written to it.
        assertTrue(pump.frames(0xA6).isEmpty());
        List<DeviceResponse> devices = devices();
        assertEquals(1, devices.size());
        assertEquals("0a1b2c3d4e5f6071", devices.get(0).deviceCode);
    }

    @Test
    public void noPumpOrTwoPumpsAreRefused() {
        PumpPeer.hostReady(RuntimeEnvironment.getApplication());
        // With no pump advertising, the scan finds nothing and registration stops at "!" with the
        // E1 message.
        DeviceRegistrationActivity reg = register("!");
        assertEquals(reg.getString(R.string.message_dev003_E1), prompt(reg));

        // Two pumps advertising at once are refused with the E2 message. A new registration screen
        // runs the scan again.
        PumpPeer.advertise(RuntimeEnvironment.getApplication(), "0102030405060708");
        PumpPeer.advertise(RuntimeEnvironment.getApplication(), "FFFFFFFFFFFFFFFF");
        reg = register("!");
        assertEquals(reg.getString(R.string.message_dev003_E2), prompt(reg));
    }

    /** The job starts on the pumping screen: its settings button opens the custom pattern screen. */
    private static MySettingActivity openPatterns(Runnable pumpReady) {
        PumpingActivity pumping = Robolectric.buildActivity(PumpingActivity.class).setup().get();
        // pumpReady runs once the pumping screen is up, so any ack it waits for happens before the
        // settings button is tapped.
        pumpReady.run();
        pumping.findViewById(R.id.btnSetting).performClick();
        return Screens.next(pumping, MySettingActivity.class);
    }

    /**
     * The app acks the pump's next push. The app judges the link live by real time (a notice in
     * the last 4 s) while the pump pushes by looper time: this keeps the two in step.
     */
    private static void fresh(PumpPeer pump) {
        // The ack count is taken first and the wait is for one more, so only a push acknowledged
        // after this call counts.
        int acks = pump.frames(0x5C).size();
        until(() -> pump.frames(0x5C).size() > acks);
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.content)).getText().toString();
    }

    @Test
    public void customPatternIsSentToTheConnectedPumpThenSaved() {
        PumpPeer.hostReady(RuntimeEnvironment.getApplication());
        server.bindDevice(PHONE, "0a1b2c3d4e5f6071", "BPS-PIGEON"); // bound lowercase, as registration does
        PumpPeer pump = PumpPeer.advertise(RuntimeEnvironment.getApplication(), "0A1B2C3D4E5F6071");
        MySettingActivity patterns = openPatterns(() -> fresh(pump));
        RecyclerView list = patterns.findViewById(R.id.recycler_view);
        until(() -> list.getChildCount() == 4); // the header and the stand-in's three patterns
        assertEquals("Gentle", text(list, 1, R.id.tx_pattern_name));
        String token = SharedPrefUtil.getAccessToken().getToken(); // in each row's image URL, kept out of the log
        // No log line that mentions the pattern image path may also contain the access token.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(l -> l.msg.contains("patterns/image") && l.msg.contains(token)));
        // Waiting for the list used looper time, so the link is renewed again right before the row
        // is tapped.
        fresh(pump);

        list.getChildAt(1).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(patterns.getString(R.string.pattern_content), message(confirm));
        confirm.findViewById(R.id.btn_ok).performClick();
        // Waits for a CommonDialog other than the confirmation; it appears once the transfer ends.
        until(() -> ShadowDialog.getLatestDialog() != confirm && ShadowDialog.getLatestDialog() instanceof CommonDialog);
        Dialog done = ShadowDialog.getLatestDialog();
        assertEquals(patterns.getString(R.string.pattern_transferred), message(done));
        assertEquals(6, pump.frames(0xA4).size()); // 6 levels x 5 steps, 5 steps a frame
        assertEquals(4, pump.frames(0xA5).size()); // 4 parameter sets
        // The saved pattern id is read back from the server's device list and polled, since the
        // save follows the transfer.
        until(() -> "1".equals(devices().get(0).pumpingPatternId));
        // Every other dialog shown during the run must be closed by now.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertTrue(d == done || !d.isShowing()); // the progress dialog closed
        }

        done.findViewById(R.id.btn_ok).performClick();
        // Tapping OK on the done dialog closes the pattern screen.
        assertTrue(patterns.isFinishing());
    }

    /** The stand-in's pattern 3 has 7 steps a level: 5 in one frame, 2 in the next, FF after. */
    @Test
    public void customPatternLevelOfSevenStepsTakesTwoFramesOfItsOwn() {
        PumpPeer.hostReady(RuntimeEnvironment.getApplication());
        server.bindDevice(PHONE, "0a1b2c3d4e5f6071", "BPS-PIGEON");
        PumpPeer pump = PumpPeer.advertise(RuntimeEnvironment.getApplication(), "0A1B2C3D4E5F6071");
        MySettingActivity patterns = openPatterns(() -> fresh(pump));
        RecyclerView list = patterns.findViewById(R.id.recycler_view);
        until(() -> list.getChildCount() == 4);
        fresh(pump);
        // Row 3 holds the third pattern, because row 0 is the header.
        list.getChildAt(3).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        until(() -> pump.frames(0xA5).size() == 4);
        List<byte[]> a4 = pump.frames(0xA4);
        // Six levels of seven steps each take two frames apiece, so there are 12 frames instead of
        // 6.
        assertEquals(12, a4.size());
        for (int i = 0; i < 12; i++) {
            // Frames come in pairs per level: i / 2 + 1 gives level 1 for frames 0 and 1, level 2
            // for frames 2 and 3, and so on up to level 6.
            assertEquals(i / 2 + 1, a4.get(i)[2]); // the level
            assertEquals(i % 2 == 0 ? 0x11 : 0x21, a4.get(i)[3]); // starts at step 1, or later
            // For a level's first frame, (7 + i / 2) % 4 + 1 gives 4 for level 1, 1 for level 2
            // and 2 for level 3. The second frame holds -1 there, which is the byte 0xFF read as a
            // signed Java byte.
            assertEquals(i % 2 == 0 ? (7 + i / 2) % 4 + 1 : -1, a4.get(i)[10]); // step 3's set, or FF
        }
    }

    @Test
    public void customPatternWithNoPumpConnectedSaysSoAndCloses() {
        server.bindDevice(PHONE, "0102030405060708", "BPS-PIGEON");
        // No pump is made ready here, so the screen opens with no link and shows the not-connected
        // alert at once.
        MySettingActivity patterns = openPatterns(() -> { });
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals(patterns.getString(R.string.device_not_connected), message(alert));
        alert.findViewById(R.id.btn_ok).performClick();
        assertTrue(patterns.isFinishing());
    }

    @Test
    public void connectedDeviceListShowsTheRegisteredPumps() {
        server.bindDevice(PHONE, "0102030405060708", "BPS-PIGEON");
        server.bindDevice(PHONE, "a1b2c3d4e5f60718", "BPD-PIGEON");
        ConnectedDeviceListActivity devices = Robolectric.buildActivity(ConnectedDeviceListActivity.class).setup().get();
        RecyclerView list = devices.findViewById(R.id.recycler_view);
        // Both bound devices appear in the order they were bound, each with its type as the name
        // and its code exactly as bound.
        Screens.waitUntil(() -> list.getChildCount() == 2);
        assertEquals("BPS-PIGEON", text(list, 0, R.id.txt_device_name));
        assertEquals("0102030405060708", text(list, 0, R.id.txt_device_code));
        assertEquals("BPD-PIGEON", text(list, 1, R.id.txt_device_name));
        assertEquals("a1b2c3d4e5f60718", text(list, 1, R.id.txt_device_code));
    }
}
