/*
 * Drives the pump screen under Robolectric against a PumpPeer and a local ApiServer, and checks
 * two things: state the pump reports reaches the views, and taps reach the pump as frames. setUp
 * starts the server, signs in a mother account and readies the host Bluetooth side. Each test that
 * expects a connection binds the pump's code to the phone on the server, then advertises a
 * PumpPeer with a chosen state. connect builds the screen and lets looper time pass until the pump
 * has received a 0xA1 frame. press counts 0xA3 frames before and after a click and reads the
 * button code from the newest one. Looper time only moves inside run and idle, so each assertion
 * on views follows one of them.
 */
package com.beldanix.app.swtch.pumping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldanix.app.swtch.R;
import com.beldanix.app.swtch.Screens;
import com.beldanix.app.swtch.activity.pumping.PumpingActivity;
import com.beldanix.app.swtch.activity.pumping.RecordActivity;
import com.beldanix.app.swtch.activity.pumping.RecordPopupActivty;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.api.ApiServer;
import stubs.pump.PumpPeer;

/** Job 24: the pump screen against the pump stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PumpControlTest {
    /**
     * Advertised by the peer and expected back unchanged in txt_device_code; some tests bind it on
     * the server lowercased and others as is.
     */
    static final String CODE = "0102030405060708";
    /**
     * A fresh server per test, stopped in tearDown, so bound devices and records never carry from
     * one test to the next.
     */
    private ApiServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Started before SignedIn.mother, which is handed this server to sign in against.
        server = ApiServer.start();
        SignedIn.mother(server);
        PumpPeer.hostReady(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Lets looper time pass in small steps until the condition holds (pump frames, server answers). */
    static void run(BooleanSupplier condition) {
        // waitUntil calls this lambda repeatedly; each call first advances the main looper by 100
        // ms and only then checks, so the condition is never tested before at least one step has
        // passed.
        Screens.waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    static void idle(int millis) {
        // Advances a fixed span with no condition; used after a frame arrives so that work queued
        // behind it lands before views are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static int image(View v) {
        // getCreatedFromResId gives the resource id the drawable was inflated from, so callers
        // compare against R.drawable ids; the cast requires an ImageView.
        return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
    }

    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The registered pump advertises; the pump screen finds, connects and asks it for its data. */
    static PumpingActivity connect(PumpPeer pump) {
        // setup() takes the activity through create, start and resume, which begins the search;
        // the wait ends once the pump has seen its first 0xA1 frame.
        PumpingActivity a = Robolectric.buildActivity(PumpingActivity.class).setup().get();
        run(() -> !pump.frames(0xA1).isEmpty());
        idle(300);
        return a;
    }

    /** Taps a pump button and waits for its frame to reach the pump; returns the button code sent. */
    private static int press(PumpingActivity a, int id, PumpPeer pump) {
        // Counted before the click so the wait only ends on a frame this click added, not on one
        // already there.
        int before = pump.frames(0xA3).size();
        a.findViewById(id).performClick();
        run(() -> pump.frames(0xA3).size() > before);
        idle(300);
        List<byte[]> f = pump.frames(0xA3);
        // Byte 2 of the newest 0xA3 frame holds the button code; for example btnUp yields 3 in
        // pumpControl.
        return f.get(f.size() - 1)[2];
    }

    private static int litBars(PumpingActivity a) {
        // The six signal bars; a bar counts as lit only when its drawable is bar_home_pink, so
        // strength 3 gives 3.
        int[] ids = {R.id.imgSignal1, R.id.imgSignal2, R.id.imgSignal3, R.id.imgSignal4, R.id.imgSignal5, R.id.imgSignal6};
        int n = 0;
        for (int id : ids) if (image(a.findViewById(id)) == R.drawable.bar_home_pink) n++;
        return n;
    }

    @Test
    public void pumpControl() {
        // Bound lowercased while the peer advertises CODE in upper case, yet the screen connects,
        // so the test expects the code match to ignore case.
        server.bindDevice(SignedIn.PHONE, CODE.toLowerCase(), "BPS-PIGEON");
        PumpPeer pump = PumpPeer.advertise(app, CODE);
        // Pumping in natural mode at strength 3, running; battery 5 is expected to show as
        // img_battery3.
        pump.setState(PumpPeer.PUMPING, PumpPeer.NATURAL, 3, PumpPeer.RUN);
        pump.battery = 5;
        pump.seconds = 125;
        PumpingActivity a = connect(pump);

        assertEquals("Connected", text(a, R.id.txtBle));
        assertEquals(CODE, text(a, R.id.txt_device_code));
        assertEquals(R.drawable.img_battery3, image(a.findViewById(R.id.imgBattery)));
        assertEquals(3, litBars(a));
        assertEquals("Natural", text(a, R.id.txtMode));
        // 125 s reads 02:05 at connection, but the clock keeps running while the looper is idled,
        // so only the minutes are fixed.
        assertTrue(text(a, R.id.txtTimeer).matches("02:[0-5][0-9]")); // 125 s and counting

        // Up sends code 3 and the bars go from 3 to 4; Down then sends 4 and they return to 3.
        assertEquals(3, press(a, R.id.btnUp, pump));
        assertEquals(4, litBars(a));

        assertEquals(4, press(a, R.id.btnDown, pump));
        assertEquals(3, litBars(a));

        assertEquals(1, press(a, R.id.btn_massage, pump));
        assertEquals("Stimulation weak", text(a, R.id.txtMode));
        assertTrue(a.findViewById(R.id.btn_massage).isSelected());

        // Switching to milking sends code 2 and drops the displayed strength to a single bar.
        assertEquals(2, press(a, R.id.btn_milking, pump));
        assertTrue(a.findViewById(R.id.btn_milking).isSelected());
        assertEquals(1, litBars(a));

        // The power button's code depends on state: 6 while running, 7 while paused, and the
        // pump's power field follows each.
        assertEquals(6, press(a, R.id.btnPower, pump)); // running: PAUSE
        assertEquals(PumpPeer.PAUSE, pump.power);
        assertEquals(R.drawable.btn_home_play, image(a.findViewById(R.id.btnPower)));
        assertEquals(7, press(a, R.id.btnPower, pump)); // paused: POWER_ON
        assertEquals(PumpPeer.RUN, pump.power);

        // long press, as a finger makes it: the session ends, no tap follows, the record popup opens
        int taps = pump.frames(0xA3).size();
        // Built from raw touch events held past the long-press timeout, so the view's own
        // long-press path runs as for a finger; the unchanged 0xA3 count shows that no tap frame
        // is sent on release, while the pump still ends up OFF.
        View power = a.findViewById(R.id.btnPower);
        long t = SystemClock.uptimeMillis();
        power.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // 200 ms past the system long-press timeout, enough for the long-press callback to have
        // fired before the up event.
        idle(ViewConfiguration.getLongPressTimeout() + 200);
        power.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        run(() -> shadowOf(a).peekNextStartedActivity() != null);
        idle(1500); // the queue's later writes
        assertEquals(taps, pump.frames(0xA3).size());
        assertEquals(PumpPeer.OFF, pump.power);
        RecordPopupActivty popup = Screens.next(a, RecordPopupActivty.class);
        assertEquals("Record this pumping session?", text(popup, R.id.content));
    }

    @Test
    public void recordFromThePopup() {
        // bindDevice returns the id the server gave the binding; the saved record must carry it as
        // userDeviceId.
        String deviceId = server.bindDevice(SignedIn.PHONE, CODE.toLowerCase(), "BPS-PIGEON");
        PumpPeer pump = PumpPeer.advertise(app, CODE);
        // Simple mode, strength 2, paused at 300 s; the record screen must show 05:00 and exactly
        // two bars lit.
        pump.setState(PumpPeer.PUMPING, PumpPeer.SIMPLE, 2, PumpPeer.PAUSE);
        pump.seconds = 300;
        PumpingActivity a = connect(pump);
        // performLongClick skips touch dispatch, unlike pumpControl; it is enough here because
        // only the popup matters.
        a.findViewById(R.id.btnPower).performLongClick();
        run(() -> shadowOf(a).peekNextStartedActivity() != null);
        RecordPopupActivty popup = Screens.next(a, RecordPopupActivty.class);
        PumpingRecordTest.click(popup, R.id.btn_ok);
        RecordActivity r = Screens.next(popup, RecordActivity.class);
        assertEquals("Simple", text(r, R.id.tx_mode));
        assertEquals("05:00", text(r, R.id.tx_using_time));
        assertEquals(R.drawable.bar_normal_pink, image(r.findViewById(R.id.level_2)));
        assertEquals(R.drawable.bar_normal_gray, image(r.findViewById(R.id.level_3)));

        // Two up steps give quantityLeft 10, so each step adds 5 ml; feed is sent as purpose 1
        // with preservationStatus 0.
        PumpingRecordTest.click(r, R.id.btn_left_bottle_up);
        PumpingRecordTest.click(r, R.id.btn_left_bottle_up);
        PumpingRecordTest.click(r, R.id.btn_purpose_of_use_feed);
        PumpingRecordTest.click(r, R.id.btn_save);
        PumpingRecordTest.confirm(r::isFinishing);
        // The toast is one of the slash-separated messages in pumping_messages, so any of them
        // passes.
        assertTrue(Arrays.asList(app.getString(R.string.pumping_messages).split("/")).contains(Screens.toastText()));
        JsonObject rec = server.records(SignedIn.PHONE, "pumping").get(0);
        assertEquals(deviceId, rec.get("userDeviceId").getAsString());
        // deviceMode and deviceStrength both read 2 because the pump was set to SIMPLE at strength
        // 2.
        assertEquals(2, rec.get("deviceMode").getAsInt());
        assertEquals(2, rec.get("deviceStrength").getAsInt());
        assertEquals(300, rec.get("durationSec").getAsInt());
        assertEquals(10, rec.get("quantityLeft").getAsInt());
        assertEquals(1, rec.get("purpose").getAsInt());
        assertEquals(0, rec.get("preservationStatus").getAsInt());
    }

    @Test
    public void noRegisteredPumpIsNotSearchedFor() {
        // No binding on the server this time, so even an advertising pump must not be searched
        // for.
        PumpPeer.advertise(app, CODE);
        PumpingActivity a = Robolectric.buildActivity(PumpingActivity.class).setup().get();
        Screens.waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(app.getString(R.string.device_not_registered),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.content)).getText().toString());
        idle(1000);
        // After a further second no scan callback is registered with the shadowed LE scanner.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void onlyTheRegisteredPumpIsAdopted() {
        // Three decoys: another code, an all-F code, and the bound code under a different name
        // passed as the first argument.
        server.bindDevice(SignedIn.PHONE, CODE, "BPS-PIGEON");
        PumpPeer other = PumpPeer.advertise(app, "1112131415161718");
        PumpPeer factory = PumpPeer.advertise(app, "FFFFFFFFFFFFFFFF");
        PumpPeer wrongName = PumpPeer.advertise(app, "BPX-PIGEON", CODE);
        PumpingActivity a = Robolectric.buildActivity(PumpingActivity.class).setup().get();
        run(() -> text(a, R.id.txtBle).equals("Searching for the pump…"));
        // After 11 s of looper time the search is expected to have ended with none of them
        // connected and the label back at Connect.
        idle(11000);
        assertFalse(other.isConnected() || factory.isConnected() || wrongName.isConnected());
        assertEquals("Connect", text(a, R.id.txtBle));
    }

    @Test
    public void pumpSwitchedOffOpensThePopupAndCancelReturns() {
        server.bindDevice(SignedIn.PHONE, CODE, "BPS-PIGEON");
        PumpPeer pump = PumpPeer.advertise(app, CODE);
        // Custom mode at strength 5, running, so the mode label reads Custom before the pump is
        // switched off.
        pump.setState(PumpPeer.PUMPING, PumpPeer.CUSTOM, 5, PumpPeer.RUN);
        PumpingActivity a = connect(pump);
        assertEquals("Custom", text(a, R.id.txtMode));
        pump.press(5); // power off on the pump itself: it pushes AA with power OFF
        run(() -> shadowOf(a).peekNextStartedActivity() != null);
        RecordPopupActivty popup = Screens.next(a, RecordPopupActivty.class);
        idle(100);
        // Once the pump reports power OFF, no signal bar stays lit.
        assertEquals(0, litBars(a));
        // Esc starts PumpingActivity again and finishes the popup.
        PumpingRecordTest.click(popup, R.id.btn_esc);
        assertEquals(PumpingActivity.class.getName(), shadowOf(popup).getNextStartedActivity().getComponent().getClassName());
        assertTrue(popup.isFinishing());
    }

    @Test
    public void silentPumpTakesNoTaps() throws InterruptedException {
        server.bindDevice(SignedIn.PHONE, CODE, "BPS-PIGEON");
        PumpPeer pump = PumpPeer.advertise(app, CODE);
        PumpingActivity a = connect(pump);
        // The pump stops pushing frames after connect; the wait below uses Thread.sleep, real
        // time, rather than the looper time that run and idle advance.
        pump.stop(); // no more pushes: after 4 s the link counts as dead
        Thread.sleep(4200);
        a.findViewById(R.id.btnUp).performClick();
        idle(1000);
        // connect sends no 0xA3 frame, so any frame here would have come from the tap on a dead
        // link.
        assertTrue(pump.frames(0xA3).isEmpty());
    }
}
