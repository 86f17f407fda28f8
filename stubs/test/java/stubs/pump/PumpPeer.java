// Stands in for the BBA050 breast pump as a peer on Robolectric's Bluetooth shadows.
// It advertises as BPS-PIGEON / BPD-PIGEON with its 8-byte device code in a manufacturer AD
// structure (FF x8 = factory state), accepts connectGatt through the device shadow's interceptor,
// offers the cdd0 service (cdd1 notify + CCCD, cdd2 write), answers each request frame as the pump
// does, keeps its state (power, mode, pattern, level, battery, timer), and once the app
// has written the CCCD pushes AC time every second and AB battery every third second, so the link
// stays alive. Everything runs on the main looper: time passes with ShadowLooper.idleFor.
// It records every frame the app writes, for tests.
package stubs.pump;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public final class PumpPeer {
    public static final UUID SERVICE = UUID.fromString("0003cdd0-0000-1000-8000-00805f9b0131"),
            NOTIFY = UUID.fromString("0003cdd1-0000-1000-8000-00805f9b0131"),
            WRITE = UUID.fromString("0003cdd2-0000-1000-8000-00805f9b0131"),
            CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** Enum values as on the wire. */
    public static final int STIMULATING = 0, PUMPING = 1,
            SIMPLE = 0, NATURAL = 1, CUSTOM = 2,
            ON = 0, RUN = 1, PAUSE = 2, OFF = 3,
            ADAPTER = 0, LOW = 1, FULL = 6;
    private static int nextAddress = 0x10;

    private final Context app;
    private final BluetoothDevice device;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<byte[]> frames = new ArrayList<>();
    private byte[] code;
    private BluetoothGatt gatt;
    private BluetoothGattCallback appCallback;
    private BluetoothGattCharacteristic notify;
    private boolean advertising, notifying;
    private int ticks;

    /** The pump's state, in the wire values above. */
    public int mode = STIMULATING, pattern = SIMPLE, level = 1, power = OFF, battery = FULL, seconds = 0;

    /** Turns Bluetooth and location on and grants the app's Bluetooth permissions. */
    public static void hostReady(Application app) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.BLUETOOTH, android.Manifest.permission.BLUETOOTH_ADMIN);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** A single pump (BPS-PIGEON) with this 16-hex code starts advertising. */
    public static PumpPeer advertise(Context app, String codeHex) {
        return advertise(app, "BPS-PIGEON", codeHex);
    }

    public static PumpPeer advertise(Context app, String name, String codeHex) {
        PumpPeer p = new PumpPeer(app, name, hex(codeHex));
        p.startAdvertising();
        return p;
    }

    private PumpPeer(Context app, String name, byte[] code) {
        this.app = app.getApplicationContext();
        this.code = code;
        device = org.robolectric.shadows.ShadowBluetoothDevice.newInstance(
                String.format("00:11:22:33:44:%02X", nextAddress++));
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onConnect);
    }

    // ---- test API ---------------------------------------------------------------------------

    /** Every frame the app wrote, in order (acks included). */
    public List<byte[]> frames() {
        return new ArrayList<>(frames);
    }

    /** The frames the app wrote with this command byte (e.g. 0xA3). */
    public List<byte[]> frames(int command) {
        List<byte[]> out = new ArrayList<>();
        for (byte[] f : frames) {
            if ((f[1] & 0xFF) == command) {
                out.add(f);
            }
        }
        return out;
    }

    public String code() {
        return hexString(code);
    }

    public BluetoothDevice device() {
        return device;
    }

    public boolean isConnected() {
        return gatt != null;
    }

    public void setState(int mode, int pattern, int level, int power) {
        this.mode = mode;
        this.pattern = pattern;
        this.level = level;
        this.power = power;
    }

    /** A button pressed on the pump itself: the state changes and the pump pushes AA. */
    public void press(int button) {
        button(button);
        push(0xAA, core());
    }

    /** Sends any frame (20 bytes, checksum made here) to the app, as a notification. */
    public void push(int command, byte... data) {
        byte[] f = new byte[20];
        Arrays.fill(f, (byte) 0xFF);
        f[0] = 0x11;
        f[1] = (byte) command;
        System.arraycopy(data, 0, f, 2, data.length);
        int sum = 0;
        for (int i = 0; i < 19; i++) {
            sum += f[i];
        }
        f[19] = (byte) sum;
        if (gatt != null && notifying) {
            notify.setValue(f);
            appCallback.onCharacteristicChanged(gatt, notify);
        }
    }

    /** The link drops (the pump is switched off or goes out of range); it then advertises again. */
    public void disconnect() {
        BluetoothGatt g = gatt;
        gatt = null;
        notifying = false;
        handler.removeCallbacksAndMessages(null);
        ShadowBluetoothManager.reset();
        if (g != null) {
            shadowOf(g).notifyDisconnection(device.getAddress());
        }
        startAdvertising();
    }

    /** Stops everything: no more advertising or pushes. */
    public void stop() {
        advertising = false;
        handler.removeCallbacksAndMessages(null);
    }

    // ---- advertising ------------------------------------------------------------------------

    private void startAdvertising() {
        advertising = true;
        handler.post(this::advertiseOnce);
    }

    /** Delivers one advertisement to every running scan, every 500 ms until connected. */
    private void advertiseOnce() {
        if (!advertising) {
            return;
        }
        String name = device.getName();
        byte[] adv = new byte[3 + 2 + name.length() + 12];
        int i = 0;
        adv[i++] = 2; adv[i++] = 0x01; adv[i++] = 0x06;
        adv[i++] = (byte) (name.length() + 1); adv[i++] = 0x09;
        for (char c : name.toCharArray()) {
            adv[i++] = (byte) c;
        }
        adv[i++] = 11; adv[i++] = (byte) 0xFF; adv[i++] = 0x34; adv[i++] = 0x12;
        System.arraycopy(code, 0, adv, i, 8);
        ScanRecord rec = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                ReflectionHelpers.ClassParameter.from(byte[].class, adv));
        ScanResult r = new ScanResult(device, rec, -50, 0);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter.isEnabled()) {
            for (ScanCallback cb : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
                cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, r);
            }
        }
        handler.postDelayed(this::advertiseOnce, 500);
    }

    // ---- GATT -------------------------------------------------------------------------------

    /** Runs inside connectGatt. */
    private void onConnect(BluetoothGatt g) {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notify = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(notify);
        service.addCharacteristic(write);
        shadowOf(g).addDiscoverableService(service);
        shadowOf(g).allowCharacteristicNotification(notify);
        BluetoothGattCallback app = shadowOf(g).getGattCallback();
        shadowOf(g).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gt, int status, int state) {
                app.onConnectionStateChange(gt, status, state);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gt, int status) {
                app.onServicesDiscovered(gt, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gt, BluetoothGattDescriptor d, int status) {
                app.onDescriptorWrite(gt, d, status);
                if (gt == gatt && !notifying) {
                    notifying = true;
                    handler.postDelayed(PumpPeer.this::tick, 1000);
                }
            }

            @SuppressWarnings("deprecation")
            @Override
            public void onCharacteristicWrite(BluetoothGatt gt, BluetoothGattCharacteristic ch, int status) {
                byte[] f = ch.getValue().clone();
                app.onCharacteristicWrite(gt, ch, status);
                frames.add(f);
                handler.post(() -> receive(f));
            }

            @SuppressWarnings("deprecation")
            @Override
            public void onCharacteristicChanged(BluetoothGatt gt, BluetoothGattCharacteristic ch) {
                app.onCharacteristicChanged(gt, ch);
            }
        });
        gatt = g;
        appCallback = shadowOf(g).getGattCallback();
        advertising = false;
        handler.post(() -> {
            if (gatt == g) {
                shadowOf((BluetoothManager) this.app.getSystemService(Context.BLUETOOTH_SERVICE))
                        .addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
                shadowOf(g).notifyConnection(device.getAddress());
            }
        });
    }

    /** Once a second: the timer runs while pumping runs; pushes keep the link alive. */
    private void tick() {
        if (gatt == null) {
            return;
        }
        if (power == RUN) {
            seconds++;
        }
        push(0xAC, time());
        if (++ticks % 3 == 0) {
            push(0xAB, (byte) battery);
        }
        handler.postDelayed(this::tick, 1000);
    }

    // ---- protocol ---------------------------------------------------------------------------

    private void receive(byte[] f) {
        int sum = 0;
        for (int i = 0; i < 19; i++) {
            sum += f[i];
        }
        if (gatt == null || f[0] != 0x11 || f[19] != (byte) sum || (f[1] & 0xF0) != 0xA0) {
            return; // acks (5X) and broken frames need no answer
        }
        int cmd = f[1] & 0x0F;
        switch (cmd) {
            case 0x1:
                reply(cmd, concat(new byte[]{(byte) battery}, core(), time()));
                break;
            case 0x2:
                power = OFF;
                reply(cmd);
                seconds = 0;
                break;
            case 0x3:
                button(f[2]);
                reply(cmd, core());
                break;
            case 0x4:
            case 0x5:
                reply(cmd);
                break;
            case 0x6:
                reply(cmd);
                byte[] id = Arrays.copyOfRange(f, 2, 10);
                handler.postDelayed(() -> {
                    code = id;
                    push(0xAE, (byte) 1);
                }, 300);
                break;
            default:
                reply(cmd, new byte[0], 3); // COMMAND error
        }
    }

    private void reply(int cmd, byte... data) {
        reply(cmd, data, 0);
    }

    private void reply(int cmd, byte[] data, int result) {
        push(0x50 | cmd, concat(new byte[]{(byte) result}, data));
    }

    private void button(int b) {
        int max = mode == STIMULATING ? 2 : 6;
        switch (b) {
            case 1: // PREPARE (massage): stimulation, weak/strong in turn
                level = mode == STIMULATING && power != OFF ? 3 - level : 1;
                mode = STIMULATING;
                power = power == OFF ? RUN : power;
                break;
            case 2: // PUMPING_MODE: expression; pressed again, the next pattern
                pattern = mode == PUMPING && power != OFF ? (pattern + 1) % 3 : pattern;
                level = mode == PUMPING ? level : 1;
                mode = PUMPING;
                power = power == OFF ? RUN : power;
                break;
            case 3:
                level = Math.min(max, level + 1);
                break;
            case 4:
                level = Math.max(1, level - 1);
                break;
            case 5:
                power = OFF;
                break;
            case 6:
                power = PAUSE;
                break;
            case 7: // POWER_ON: on and running; pressed while running, pause
                if (power == OFF) {
                    seconds = 0;
                    mode = STIMULATING;
                    level = 1;
                }
                power = power == RUN ? PAUSE : RUN;
                break;
            default:
                break;
        }
    }

    private byte[] core() {
        return new byte[]{(byte) mode, (byte) pattern, (byte) level, (byte) power};
    }

    private byte[] time() {
        return new byte[]{(byte) (seconds / 3600), (byte) (seconds / 60 % 60), (byte) (seconds % 60)};
    }

    private static byte[] concat(byte[]... parts) {
        int n = 0;
        for (byte[] p : parts) {
            n += p.length;
        }
        byte[] out = new byte[n];
        int i = 0;
        for (byte[] p : parts) {
            System.arraycopy(p, 0, out, i, p.length);
            i += p.length;
        }
        return out;
    }

    public static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    public static String hexString(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02X", x));
        }
        return sb.toString();
    }
}
