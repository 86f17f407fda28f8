/*
 * Manages a Bluetooth LE link to a device whose advertised name parses as a BBA050 variant. After
 * service discovery it enables notifications on the read characteristic and keeps the write
 * characteristic; all outgoing packets go through a WriteQueue whose writer lambda does the GATT
 * write. Each incoming notification is parsed by parseMessageHeader into a payload that may
 * complete a queued command, update the cached core state or duration, trigger an acknowledgement,
 * and is then handed to the payload listeners. The send methods post their work to the main looper
 * and return promises that the queue's callbacks resolve. Static helpers turn pumping-pattern data
 * into packets and pull the device code out of advertising data.
 */
package com.beldanix.app.swtch.bluetooth.devices;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.beldanix.app.swtch.bluetooth.BLEDeviceManager;
import com.beldanix.app.swtch.bluetooth.BLEDeviceSearcher;
import com.beldanix.app.swtch.bluetooth.packet.PigeonPacket;
import com.beldanix.app.swtch.data.net.model.PumpingPatternResponse;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.jdeferred.Deferred;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

/**
 * The constructor is private, so instances come only from fromDevice.
 */
public class BBA050Manager extends BLEDeviceManager {
    private static final String TAG = "PIGEON_BLE";

    /**
     * When onClearQueue returns false, setOnClearQueueListener drops the listener and it gets no
     * further events.
     */
    public interface OnClearWriteQueueListener {
        /**
         * Receive the clear write queue event.
         *
         * @return True if need to continue to observe the clear queue event.
         */
        boolean onClearQueue(@NonNull BBA050Manager manager);
    }

    /**
     * Called from fire while the listener list is locked; cmd is always the payload's own command
     * field.
     */
    public interface OnPayloadListener {
        void onReceivePayload(@NonNull BBA050Manager manager, @NonNull BBA050.Command cmd, @NonNull BBA050.Payload payload);
    }

    /**
     * Each queued listener is called at most once per preparation. If the manager is already
     * prepared, it is called right away inside enqueueOnPrepareListener.
     */
    public interface OnPrepareListener {
        void onPrepareDevice(@NonNull BBA050Manager manager);
    }

    /**
     * Manufacturer-specific AD type that getDeviceCode searches the advertisement for.
     */
    public static final byte AD_TYPE_MANUFACTURER = (byte)0xFF;

    /**
     * Raw manufacturer data is two bytes longer than the code; getDeviceCode skips those first two
     * bytes and keeps the next eight.
     */
    private static final int
            LEN_DEVICE_CODE = 8,
            LEN_DEVICE_CODE_RAW = LEN_DEVICE_CODE + 2;

    /**
     * Lets _promise pass each send method the live queue and a callback that resolves the returned
     * promise, so the method only has to enqueue its command.
     */
    private interface CallbackHandler {
        void onCreateCallback(@NonNull BBA050.WriteQueue queue, @NonNull BBA050.WriteQueue.Callback callback);
    }

    /**
     * Builds one 15-byte packet per parameter: the id byte, params 0 to 2 as bytes, 3 and 4 as
     * shorts, 5 to 7 as bytes and 8 and 9 as shorts (1+3+4+3+4 = 15). Each parameter needs at
     * least ten values, or get throws IndexOutOfBoundsException; extra values are ignored. Values
     * keep only their low 8 or 16 bits. An empty parameter list gives an empty result, which
     * sendCustomPatternAndParams treats as failure.
     */
    @NonNull
    public static List<byte[]> createParameterPayloads(@NonNull PumpingPatternResponse.Get data) {
        final List<byte[]> payloads = new ArrayList<>();

        for (final PumpingPatternResponse.Parameter aParam : data.parameters) {
            // Shorts are written high byte first, so 300 becomes 0x01 0x2C.
            final ByteBuffer buf = ByteBuffer.allocate(15).order(ByteOrder.BIG_ENDIAN);

            buf.put((byte)aParam.id);
            buf.put(aParam.params.get(0).byteValue());
            buf.put(aParam.params.get(1).byteValue());
            buf.put(aParam.params.get(2).byteValue());
            buf.putShort(aParam.params.get(3).shortValue());
            buf.putShort(aParam.params.get(4).shortValue());
            buf.put(aParam.params.get(5).byteValue());
            buf.put(aParam.params.get(6).byteValue());
            buf.put(aParam.params.get(7).byteValue());
            buf.putShort(aParam.params.get(8).shortValue());
            buf.putShort(aParam.params.get(9).shortValue());

            // All 15 bytes have been written, so the whole backing array is the packet.
            payloads.add(buf.array());
        }
        return payloads;
    }

    /**
     * Sorts the steps by level and then seqNo, and packs each level into packets of up to five
     * steps. A packet is the level byte, a header byte, then three bytes per step, so a full one
     * is 2 + 5*3 = 17 bytes.
     */
    @NonNull
    public static List<byte[]> createPatternPayloads(@NonNull PumpingPatternResponse.Get data, int type) {
        final List<byte[]> payloads = new ArrayList<>();
        final List<PumpingPatternResponse.PatternSeq> sorted = new ArrayList<>(data.sequences);

        Collections.sort(sorted, new Comparator<PumpingPatternResponse.PatternSeq>() {
            @Override
            public int compare(PumpingPatternResponse.PatternSeq a, PumpingPatternResponse.PatternSeq b) {
                // Levels stay grouped only while seqNo is between 0 and 9. For example, level 2
                // seqNo 3 gives key 23 and sorts before level 3 seqNo 1, which gives 31.
                int sortA = a.level * 10 + a.seqNo;
                int sortB = b.level * 10 + b.seqNo;

                return sortA - sortB;
            }
        });

        // Only the low four bits of type go into the header; type 0x13 contributes 0x3.
        final byte lo_type = (byte)(type & 0xF);

        ByteBuffer buf = null;
        // Counts the steps written into the current packet.
        int seq = 0;

        for (final PumpingPatternResponse.PatternSeq aSeq : sorted) {
            // Reads the level byte at index 0 with an absolute get, which does not move the buffer
            // position.
            if (buf != null && buf.get(0) != (byte)aSeq.level) {
                // A new level starts a new packet. The level before may end in fewer than five
                // steps; the frame pads the rest with 0xFF.
                payloads.add(Arrays.copyOf(buf.array(), buf.position()));
                buf = null;
            }
            if (buf == null) {
                buf = ByteBuffer.allocate(17);
                buf.put((byte)aSeq.level);

                // The high nibble is 0x10 when the packet's first step has seqNo 1 and 0x20
                // otherwise. With type 3, a packet starting at seqNo 1 gets header 0x13, and a
                // follow-on packet starting at seqNo 6 gets 0x23.
                byte hi_data = (byte)(aSeq.seqNo == 1 ? 0x10 : 0x20);
                buf.put((byte)(hi_data | lo_type));

                seq = 0;
            }

            // Each step adds three bytes, each holding the low byte of its value.
            buf.put((byte)aSeq.parameterId);
            buf.put((byte)aSeq.cycle);
            buf.put((byte)aSeq.pause);

            ++ seq;

            // After five steps the 17-byte buffer is full, so it is added whole. The next step
            // opens a new packet even if it has the same level.
            if (seq >= 5) {
                payloads.add(buf.array());
                buf = null;
            }
        }
        // A trailing partial packet is trimmed to the bytes written; two steps give 2 + 6 = 8
        // bytes.
        if (buf != null) {
            payloads.add(Arrays.copyOf(buf.array(), buf.position()));
        }
        return payloads;
    }

    /**
     * Returns null when the device name does not parse as a variant. The device code inside the
     * manager is null when no matching advertisement entry exists.
     */
    @Nullable
    public static BBA050Manager fromDevice(@NonNull Context context, @NonNull BluetoothDevice device, @Nullable BLEDeviceSearcher.PDUPayload pdu) {
        BBA050.Variant type = getVariant(device);

        if (type != null) {
            byte[] code = getDeviceCode(device, pdu);

            return new BBA050Manager(context, device, type, code);
        }
        return null;
    }

    /**
     * Takes the manufacturer-specific entry whose data is exactly 10 bytes and returns bytes 2
     * through 9. Returns null when pdu is null or no entry matches.
     */
    @Nullable
    public static byte[] getDeviceCode(@NonNull BluetoothDevice device, @Nullable BLEDeviceSearcher.PDUPayload pdu) {
        byte[] code = null;

        if (pdu != null) {
            byte[] raw = pdu.find(AD_TYPE_MANUFACTURER, (type, data) -> data.length == LEN_DEVICE_CODE_RAW);

            if (raw != null) {
                code = Arrays.copyOfRange(raw, 2, 2 + LEN_DEVICE_CODE);
            }
        }
        return code;
    }

    @Nullable
    public static BBA050.Variant getVariant(@NonNull BluetoothDevice device) {
        return BBA050.Variant.parse(device.getName());
    }

    /**
     * Uses the same name-based test as fromDevice.
     */
    public static boolean isBBA050(@NonNull BluetoothDevice device) {
        return getVariant(device) != null;
    }

    /**
     * Returns true only when all eight bytes are 0xFF and false for null. Any other length throws
     * IllegalArgumentException. Codes from getDeviceCode are always 8 bytes or null, so
     * isFactoryState never throws.
     */
    public static boolean isFactoryCode(@Nullable byte[] code) {
        if (code != null) {
            if (code.length != LEN_DEVICE_CODE) {
                throw new IllegalArgumentException("Device code/ID must be a " + LEN_DEVICE_CODE + " bytes binary data.");
            }

            for (byte chr : code) {
                if (chr != (byte)0xff) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Send methods post through this main-looper handler, so queue calls they make run on the main
     * thread.
     */
    private final Handler mHandler;

    @Nullable
    private final byte[] mDeviceCode;
    @NonNull
    private final BBA050.Variant mType;

    /**
     * Serialises outgoing packets; the lambda given to it in the constructor performs the actual
     * write.
     */
    private final BBA050.WriteQueue mQueue;

    /**
     * Set in onServicesChanged and cleared when services go away. While it is null, the queue's
     * writer does not write.
     */
    private BluetoothGattCharacteristic mWriteChannel;

    /**
     * The last core state taken from a mode transfer, pumping data or button data payload. Reset
     * to null when the services are lost.
     */
    @Nullable
    private BBA050.CoreState mDeviceState = null;

    @Nullable
    private OnClearWriteQueueListener mListener = null;

    private final List<OnPayloadListener> mPayloadListeners = new ArrayList<>();
    private final List<OnPrepareListener> mPrepareListeners = new ArrayList<>();

    /**
     * Set on the first descriptor write and cleared when services are lost, so prepare listeners
     * fire again on the next connection.
     */
    private volatile boolean mIsPrepared = false;
    /**
     * Time of the last notification; isAlive compares against it.
     */
    private volatile long mLastTimestamp = 0;
    /**
     * The last duration from a pumping time transfer. It starts at 0 and is sent back with every
     * writeResponse.
     */
    private volatile int mDuringTime;

    private BBA050Manager(@NonNull Context context, @NonNull BluetoothDevice device, @NonNull BBA050.Variant type, @Nullable byte[] code) {
        super(context, device);

        mHandler = new Handler(Looper.getMainLooper());

        mDeviceCode = code;
        mType = type;

        // The queue calls this writer when it sends a packet. Nothing is written while
        // disconnected or before the write channel is known.
        mQueue = new BBA050.WriteQueue(Looper.getMainLooper(), data -> {
            final BluetoothGattCharacteristic channel = mWriteChannel;

            if (isConnected() && channel != null) {
                // do real write
                Log.i(TAG, "writing : " + PigeonPacket.hexString(data));

                // The result of this write comes back through didWriteCharacteristic, which
                // reports the status to the queue.
                channel.setValue(data);
                getGatt().writeCharacteristic(channel);
            }

        });
    }

    /**
     * Posts to the main thread. The promise resolves false at once when not connected; otherwise
     * it resolves with the completion flag the queue passes to the callback.
     */
    @NonNull
    private <E> Promise<Boolean, E, Object> _promise(@NonNull final CallbackHandler callback) {
        final Deferred<Boolean, E, Object> defer = new DeferredObject<>();

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                final BBA050.WriteQueue queue = mQueue;

                if (!isConnected() || queue == null) {
                    defer.resolve(false);
                    return;
                }

                // Only the completion flag matters here; message and tryCount are ignored.
                BBA050.WriteQueue.Callback handler = (message, tryCount, isCompleted) -> defer.resolve(isCompleted);
                callback.onCreateCallback(queue, handler);
            }
        });
        return defer;
    }

    /**
     * Listeners run while the list is locked. A listener that adds or removes payload listeners on
     * the same thread changes the ArrayList during iteration, which throws
     * ConcurrentModificationException.
     */
    private void fire(@NonNull BBA050.Payload payload) {
        synchronized (mPayloadListeners) {
            for (OnPayloadListener listener : mPayloadListeners) {
                listener.onReceivePayload(this, payload.command, payload);
            }
        }
    }

    @Nullable
    public byte[] getDeviceCode() {
        return mDeviceCode;
    }

    @Nullable
    public String getDeviceCodeHexString() {
        return mDeviceCode != null ? PigeonPacket.hexString(mDeviceCode) : null;
    }

    @Nullable
    public BBA050.CoreState getDeviceState() {
        return mDeviceState;
    }

    @NonNull
    public BBA050.Variant getType() {
        return mType;
    }

    /**
     * Besides the base cleanup, drops all payload listeners so no more payloads are delivered.
     */
    @Override
    public void invalidate() {
        super.invalidate();
        removeAllPayloadListeners();
    }

    /**
     * True when a notification arrived within the last 4000 ms. Before any notification the
     * timestamp is 0, so this is false.
     */
    public boolean isAlive() {
        return System.currentTimeMillis() - mLastTimestamp < 4000;
    }

    public boolean isFactoryState() {
        return isFactoryCode(getDeviceCode());
    }

    /**
     * A non-null list means services were discovered: subscribe to the read characteristic and
     * remember the write characteristic. A null list means the link is gone: clear per-connection
     * state and cancel queued requests.
     */
    @Override
    protected void onServicesChanged(@Nullable List<BluetoothGattService> services) {
        super.onServicesChanged(services);

        if (services != null) {
            BluetoothGatt gatt = getGatt();
            BluetoothGattService service = gatt.getService(BBA050.UUID_SERVICE);
            BluetoothGattCharacteristic chan = service != null ? service.getCharacteristic(BBA050.UUID_CHAR_READ) : null;
            BluetoothGattDescriptor desc = chan != null ? chan.getDescriptor(BBA050.UUID_DESC_CONFIG) : null;

            if (desc != null) {
                // Both steps are needed. The local enable routes notifications to this object, and
                // the descriptor write tells the peripheral to send them. Its completion calls
                // notifyPrepared.
                gatt.setCharacteristicNotification(chan, true);

                desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(desc);
            }

            // The write channel is looked up even when the read characteristic or its descriptor
            // is missing.
            if (service != null) {
                mWriteChannel = service.getCharacteristic(BBA050.UUID_CHAR_WRITE);
            }
        } else {
            mDeviceState = null;
            mWriteChannel = null;
            mIsPrepared = false;

            // Cancels pending requests so none of them waits on the closed link.
            mQueue.cancelAllRequests();
        }
    }

    @Override
    protected void didCharacteristicChange(@NonNull BluetoothGattCharacteristic characteristic) {
        super.didCharacteristicChange(characteristic);

        // Every notification refreshes the liveness time, even one that later fails to parse.
        mLastTimestamp = System.currentTimeMillis();

        final BBA050.WriteQueue queue = mQueue;
        final byte[] msg = characteristic.getValue();

        Log.i(TAG, "received : len " + msg.length + " : " + PigeonPacket.hexString(msg));

        if (queue != null && isConnected()) {
            BBA050.parseMessageHeader(msg, (headerResult, command, transferMode, bytes) -> {
                boolean error = false,
                        needWriteResponse = false;

                // A header error, or a missing command or mode, drops the message without a
                // payload.
                if (headerResult != BBA050.Result.NO_ERROR) {
                    error = true;
                }

                if (command != null && transferMode != null && !error) {
                    // A message with transferMode false answers a queued command, so that command
                    // is marked completed before its body is parsed. Transfer messages may instead
                    // need a response written back.
                    if (!transferMode) {
                        // command only.
                        queue.markAsCompleted(command);
                    }

                    BBA050.Payload payload = null;

                    // A message with no body bytes yields no payload, though a reply still
                    // completes its command.
                    if (bytes != null) {
                        final ByteBuffer data = ByteBuffer.wrap(bytes);

                        // Four transfer kinds ask for a response, RESULT_SET_DEVICE_ID is answered
                        // separately below, and any other command yields no payload.
                        if (transferMode) {
                            if (command == BBA050.Command.MODE_DATA_TRANSFER) {
                                payload = BBA050.Payload.TransferMode.parse(data);

                                if (payload != null) {
                                    final BBA050.Payload.TransferMode info = (BBA050.Payload.TransferMode)payload;

                                    mDeviceState = info.core;
                                }
                                needWriteResponse = true;
                            } else if (command == BBA050.Command.BATTERY_STATE_TRANSFER) {
                                payload = BBA050.Payload.TransferBattery.parse(data);

                                needWriteResponse = true;
                            } else if (command == BBA050.Command.PUMPING_TIME_TRANSFER) {
                                payload = BBA050.Payload.TransferTime.parse(data);

                                if (payload != null) {
                                    final BBA050.Payload.TransferTime info = (BBA050.Payload.TransferTime)payload;

                                    mDuringTime = info.duration;
                                }

                                needWriteResponse = true;
                            } else if (command == BBA050.Command.RECORD_DATA_TRANSFER){
                                payload = BBA050.Payload.TransferRecord.parse(data);

                                needWriteResponse = true;
                            } else if (command == BBA050.Command.RESULT_SET_DEVICE_ID){
                                payload = BBA050.Payload.DeviceIdResult.parse(data);
                            }

                            // A device ID result is always answered with its own outcome (NO_ERROR
                            // or COMMAND_ERROR), even in factory state. Other transfer payloads
                            // are dropped in factory state, so they are neither delivered nor
                            // answered.
                            if (payload != null) {
                                if (payload instanceof BBA050.Payload.DeviceIdResult) {
                                    needWriteResponse = false;

                                    final BBA050.Payload.DeviceIdResult finish = (BBA050.Payload.DeviceIdResult)payload;

                                    queue.writeResponse(command,
                                            finish.success ? BBA050.Result.NO_ERROR : BBA050.Result.COMMAND_ERROR,
                                            mDuringTime);
                                } else if (isFactoryState()) {
                                    payload = null;
                                }
                            }

                            if (payload != null && needWriteResponse) {
                                // While a custom pattern or parameter upload is the queue's
                                // current command, no response is written. A battery transfer
                                // arriving mid-upload is delivered to listeners but not answered.
                                BBA050.Command cmdReq = queue.getCurrentCommand();

                                if (cmdReq == BBA050.Command.CUSTOM_PATTERN || cmdReq == BBA050.Command.CUSTOM_PARAMETER) {
                                    needWriteResponse = false;
                                }

                                if (needWriteResponse) {
                                    // Sends back the header result, which is NO_ERROR at this
                                    // point, together with the last duration.
                                    queue.writeResponse(command, headerResult, mDuringTime);
                                }
                            }
                        } else {
                            // In a reply, the first body byte is the result code and the rest is
                            // the response body. A code that fromByte cannot map yields no
                            // payload.
                            final BBA050.Result result = BBA050.Result.fromByte(data.get());

                            if (result == BBA050.Result.NO_ERROR) {
                                if (command == BBA050.Command.PUMPING_DATA) {
                                    payload = BBA050.Payload.PumpingDataResponse.parse(data);

                                    if (payload != null) {
                                        final BBA050.Payload.PumpingDataResponse info = (BBA050.Payload.PumpingDataResponse)payload;

                                        mDeviceState = info.core;
                                    }
                                } else if (command == BBA050.Command.BUTTON_DATA) {
                                    payload = BBA050.Payload.ButtonDataResponse.parse(data);

                                    if (payload != null) {
                                        final BBA050.Payload.ButtonDataResponse info = (BBA050.Payload.ButtonDataResponse)payload;

                                        mDeviceState = info.core;
                                    }
                                } else {
                                    // Other successful replies become None payloads, so listeners
                                    // still learn that the command succeeded.
                                    payload = new BBA050.Payload.None(command, false);
                                }

                                // In factory state only SET_DEVICE_ID and RESULT_SET_DEVICE_ID
                                // replies reach listeners.
                                if (isFactoryState()
                                        && command != BBA050.Command.SET_DEVICE_ID
                                        && command != BBA050.Command.RESULT_SET_DEVICE_ID)
                                {
                                    payload = null;
                                }
                            } else if (result != null) {
                                // A failed reply becomes an Error payload carrying the result. It
                                // is delivered even in factory state.
                                payload = new BBA050.Payload.Error(command, result);
                            }
                        }
                    }

                    if (payload != null) {
                        fire(payload);
                    }
                }
            });
        }
    }

    /**
     * Only 20-byte values written to the write channel are reported to the queue; writes of any
     * other size are ignored here.
     */
    @Override
    protected void didWriteCharacteristic(@NonNull BluetoothGattCharacteristic characteristic, int status) {
        super.didWriteCharacteristic(characteristic, status);

        final BBA050.WriteQueue queue = mQueue;

        if (queue != null && characteristic == mWriteChannel) {
            byte[] data = characteristic.getValue();

            if (data != null && data.length == 20)
            {
                Log.w(TAG, "did write characteristic");

                if (!queue.notifyWriteStatus(data, status == BluetoothGatt.GATT_SUCCESS, true)) {
                    Log.i(TAG, String.format("write callback error : %s", PigeonPacket.hexString(data)));
                } else {
                    Log.i(TAG, "successfully notified write status!");
                }
            }
        }
    }

    /**
     * Any descriptor write marks the manager prepared; status is not checked.
     */
    @Override
    protected void didWriteDescriptor(@NonNull BluetoothGattDescriptor descriptor, int status) {
        super.didWriteDescriptor(descriptor, status);

        Log.i(TAG, "didWriteDescriptor");

        notifyPrepared();
    }

    /**
     * A listener already present by equals is not added again.
     */
    public void addPayloadListener(@NonNull OnPayloadListener listener) {
        synchronized (mPayloadListeners) {
            if (!mPayloadListeners.contains(listener)) {
                mPayloadListeners.add(listener);
            }
        }
    }

    public void cancelOnPrepareListener(@NonNull OnPrepareListener listener) {
        synchronized (mPrepareListeners) {
            mPrepareListeners.remove(listener);
        }
    }

    /**
     * The check and the add happen under the same lock that notifyPrepared holds while it
     * iterates. notifyPrepared sets the flag before taking the lock, so a listener is either
     * called here or found in the list, never missed.
     */
    public void enqueueOnPrepareListener(@NonNull OnPrepareListener listener) {
        synchronized (mPrepareListeners) {
            if (mIsPrepared) {
                listener.onPrepareDevice(this);
            } else {
                mPrepareListeners.add(listener);
            }
        }
    }

    public void removeAllPayloadListeners() {
        synchronized (mPayloadListeners) {
            mPayloadListeners.clear();
        }
    }

    public void removePayloadListener(@NonNull OnPayloadListener listener) {
        synchronized (mPayloadListeners) {
            mPayloadListeners.remove(listener);
        }
    }

    /**
     * Runs once per preparation. Listeners are cleared after they are called, so each one fires
     * once.
     */
    private void notifyPrepared() {
        if (!mIsPrepared) {
            mIsPrepared = true;

            synchronized (mPrepareListeners) {
                for (OnPrepareListener listener : mPrepareListeners) {
                    listener.onPrepareDevice(this);
                }
                mPrepareListeners.clear();
            }
        }
    }

    /**
     * Sends BUTTON_DATA with a one-byte body. The reply becomes a ButtonDataResponse that updates
     * the device state.
     */
    @NonNull
    public Promise<Boolean, Object, Object> sendButtonRequest(@NonNull final BBA050.ButtonValue value, @Nullable final Object token) {
        return _promise(new CallbackHandler() {
            @Override
            public void onCreateCallback(@NonNull BBA050.WriteQueue queue, @NonNull BBA050.WriteQueue.Callback callback) {
                byte[] data = new byte[1] ;

                data[0] = value.value();
                queue.add(BBA050.Command.BUTTON_DATA, data, token, callback);
            }
        });
    }

    /**
     * Queues all pattern packets and then all parameter packets. Only the last parameter packet's
     * callback resolves the promise. Any earlier packet that ends incomplete after at least one
     * try cancels every queued request. The promise resolves false when not connected or when
     * either packet list is empty. Packets are built before the connection check, so malformed
     * data throws even when offline.
     */
    @NonNull
    public Promise<Boolean, Object, Object> sendCustomPatternAndParams(@NonNull final PumpingPatternResponse.Get data, final int type, @Nullable final Object token) {
        final Deferred<Boolean, Object, Object> defer = new DeferredObject<>();

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                final BBA050.WriteQueue queue = mQueue;
                final List<byte[]>
                        ptns = createPatternPayloads(data, type),
                        procs = createParameterPayloads(data);

                if (queue != null && isConnected()) {
                    if (ptns.isEmpty() || procs.isEmpty()) {
                        defer.resolve(false);
                        return;
                    }

                    BBA050.WriteQueue.Callback cbPtnFailure = (message, tryCount, isCompleted) -> {
                        if (!isCompleted && tryCount > 0) {
                            queue.cancelAllRequests();
                        }
                    };

                    BBA050.WriteQueue.Callback cbParamResult = (message, tryCount, isCompleted) -> defer.resolve(isCompleted);

                    for (byte[] aData : ptns) {
                        queue.add(BBA050.Command.CUSTOM_PATTERN, aData, token, cbPtnFailure);
                    }

                    int size = procs.size();
                    // lastProc is compared by reference, so exactly one packet, the last, gets the
                    // result callback. The earlier empty check guarantees size is above 0.
                    byte[] lastProc = size > 0 ? procs.get(size - 1) : null;

                    for (byte[] aData : procs) {
                        BBA050.WriteQueue.Callback callback;

                        if (aData == lastProc) {
                            callback = cbParamResult;
                        } else {
                            callback = cbPtnFailure;
                        }
                        queue.add(BBA050.Command.CUSTOM_PARAMETER, aData, token, callback);
                    }
                } else {
                    defer.resolve(false);
                }
            }
        });
        return defer.promise();
    }

    /**
     * Sends PUMPING_DATA with an empty body. The reply is parsed as PumpingDataResponse and
     * refreshes the device state.
     */
    @NonNull
    public Promise<Boolean, Object, Object> sendDataRequest(@Nullable final Object token) {
        return _promise(new CallbackHandler() {
            @Override
            public void onCreateCallback(@NonNull BBA050.WriteQueue queue, @NonNull BBA050.WriteQueue.Callback callback) {
                queue.add(BBA050.Command.PUMPING_DATA, new byte[0], token, callback);
            }
        });
    }

    /**
     * The bytes are queued as given, with no length check.
     */
    @NonNull
    public <E> Promise<Boolean, E, Object> sendDeviceIdRequest(@NonNull final byte[] bytes, @Nullable final Object token) {
        return _promise(new CallbackHandler() {
            @Override
            public void onCreateCallback(@NonNull BBA050.WriteQueue queue, @NonNull BBA050.WriteQueue.Callback callback) {
                queue.add(BBA050.Command.SET_DEVICE_ID, bytes, token, callback);
            }
        });
    }

    /**
     * Sends PUMPING_END with an empty body; a successful reply reaches listeners as a None
     * payload.
     */
    @NonNull
    public Promise<Boolean, Object, Object> sendEndRequest(@Nullable final Object token) {
        return _promise(new CallbackHandler() {
            @Override
            public void onCreateCallback(@NonNull BBA050.WriteQueue queue, @NonNull BBA050.WriteQueue.Callback callback) {
                queue.add(BBA050.Command.PUMPING_END, new byte[0], token, callback);
            }
        });
    }

    /**
     * Each call replaces the queue's listener. Passing null leaves a queue listener that does
     * nothing.
     */
    public void setOnClearQueueListener(@Nullable OnClearWriteQueueListener listener) {
        mListener = listener;

        mQueue.setListener(queue -> {
            final OnClearWriteQueueListener l = mListener;

            if (l != null && !l.onClearQueue(BBA050Manager.this)) {
                mListener = null;
            }
        });
    }
}
