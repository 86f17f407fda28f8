/*
 * Defines the byte-level protocol for a Bluetooth LE peripheral and a queue that paces writes to
 * it. Outgoing packets are 20 bytes long: a fixed length byte, a command byte whose high nibble
 * marks request or response, a body padded with 0xFF, and a trailing checksum. parseMessageHeader
 * checks incoming packets against that layout and hands the 17 body bytes to a callback, while the
 * Payload parse methods and CoreState decode fields from a ByteBuffer. The nested enums convert
 * between wire bytes and values through the shared _fromByte lookup. WriteQueue keeps packets in a
 * deque served on one Handler thread, writes the head through an Action, re-sends requests until
 * they are completed or have used up their tries, and puts responses at the front.
 */
package com.beldanix.app.swtch.bluetooth.devices;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.beldanix.app.swtch.bluetooth.packet.PigeonPacket;
import com.beldanix.app.swtch.utils.Systems;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

/**
 * Holds only static members and nested types; with the private constructor below it can be neither
 * instantiated nor subclassed from outside its own body.
 */
public abstract class BBA050 {
    private final static String TAG = "DEVICE_BLE";

    /**
     * Shared shape of the wire-mapped enums: value() is the byte on the wire, and _fromByte
     * matches on it rather than on the ordinal, so overrides such as NONE returning 0xFF are
     * honoured.
     */
    public interface ByteEnum {
        byte value();
    }

    /**
     * Base of the decoded message bodies; the private constructor limits subclasses to the nested
     * ones, each of which fixes command and direction in its own constructor, except None, which
     * takes both from the caller.
     */
    public abstract static class Payload {
        @NonNull public final Command command;
        public final boolean isRequest;

        private Payload(@NonNull Command command, boolean isRequest) {
            this.command = command;
            this.isRequest = isRequest;
        }

        public static class None extends Payload {
            public None(@NonNull Command command, boolean isRequest) {
                super(command, isRequest);
            }
        }

        public static class Error extends Payload {
            @NonNull public final Result result;
            public Error(@NonNull Command command, @NonNull Result result) {
                super(command, false);
                this.result = result;
            }
        }
        public static class DeviceIdResult extends Payload {
            public final boolean success;
            private DeviceIdResult(boolean success) {
                super(Command.RESULT_SET_DEVICE_ID, true);
                this.success = success;
            }

            /**
             * Reads one byte: zero means failure and any other value means success. Bounds are
             * checked against capacity, not limit, and null comes back only when the position is
             * already at capacity.
             */
            @Nullable
            public static DeviceIdResult parse(@NonNull ByteBuffer buffer) {
                if (buffer.position() + 1 <= buffer.capacity()) {
                    byte success = buffer.get();
                    return success == 0 ? new DeviceIdResult(false) : new DeviceIdResult(true);
                }
                return null;
            }
        }
        public static class PumpingDataResponse extends Payload {
            public final BatteryState battery;
            public final CoreState core;
            public final int duration;
            private PumpingDataResponse(BatteryState battery, CoreState core, int duration) {
                super(Command.PUMPING_DATA, false);
                this.battery = battery;
                this.core = core;
                this.duration = duration;
            }

            /**
             * Expects 8 bytes from the current position: battery (1), core state (4) and duration
             * as hours, minutes, seconds (3). All three reads happen before validation, so the
             * buffer advances all 8 bytes even when null is returned.
             */
            @Nullable
            public static PumpingDataResponse parse(@NonNull ByteBuffer buffer) {
                if (buffer.position() + 8 <= buffer.capacity()) {
                    BatteryState battery = BatteryState.fromByte(buffer.get());
                    CoreState core = CoreState.parse(buffer);
                    int duration = toDurationSec(buffer);
                    // A negative duration comes from signed bytes, e.g. an hours byte of 0x80
                    // counts as -128 and gives -460800 seconds.
                    if (battery != null && core != null && duration >= 0) {
                        return new PumpingDataResponse(battery, core, duration);
                    }
                }
                return null;
            }
        }
        public static class ButtonDataResponse extends Payload {
            public final CoreState core;
            private ButtonDataResponse(CoreState core) {
                super(Command.BUTTON_DATA, false);
                this.core = core;
            }

            /**
             * Same 4-byte core state layout as TransferMode.parse, but tagged as a BUTTON_DATA
             * response; any CoreState rejection yields null.
             */
            @Nullable
            public static ButtonDataResponse parse(@NonNull ByteBuffer buffer) {
                if (buffer.position() + 4 <= buffer.capacity()) {
                    CoreState core = CoreState.parse(buffer);
                    if (core != null) {
                        return new ButtonDataResponse(core);
                    }
                }
                return null;
            }
        }
        public static class TransferMode extends Payload {
            public final CoreState core;
            private TransferMode(CoreState core) {
                super(Command.MODE_DATA_TRANSFER, true);
                this.core = core;
            }

            /**
             * Same 4-byte core state layout as ButtonDataResponse.parse, but tagged as a
             * MODE_DATA_TRANSFER request.
             */
            @Nullable
            public static TransferMode parse(@NonNull ByteBuffer buffer) {
                if (buffer.position() + 4 <= buffer.capacity()) {
                    CoreState core = CoreState.parse(buffer);
                    if (core != null) {
                        return new TransferMode(core);
                    }
                }
                return null;
            }
        }
        public static class TransferBattery extends Payload {
            public final BatteryState battery;
            private TransferBattery(BatteryState battery) {
                super(Command.BATTERY_STATE_TRANSFER, true);
                this.battery = battery;
            }

            /**
             * One byte read as a BatteryState ordinal, 0 (ADAPTER) to 6 (FULL); any other value
             * gives null.
             */
            @Nullable
            public static TransferBattery parse(@NonNull ByteBuffer buffer) {
                if (buffer.position() + 1 <= buffer.capacity()) {
                    BatteryState battery = BatteryState.fromByte(buffer.get());
                    if (battery != null) {
                        return new TransferBattery(battery);
                    }
                }
                return null;
            }
        }
        public static class TransferTime extends Payload {
            public final int duration;
            private TransferTime(int duration) {
                super(Command.PUMPING_TIME_TRANSFER, true);
                this.duration = duration;
            }

            /**
             * Three bytes as hours, minutes, seconds, e.g. 00 1E 00 gives 1800.
             */
            @Nullable
            public static TransferTime parse(@NonNull ByteBuffer buffer) {
                if (buffer.position() + 3 <= buffer.capacity()) {
                    final int duration = toDurationSec(buffer);
                    if (duration >= 0) {
                        return new TransferTime(duration);
                    }
                }
                return null;
            }
        }
        public static class TransferRecord extends Payload {
            public final int duration;
            public final PatternMode pattern;
            public final int level;
            private TransferRecord(int duration, PatternMode pattern, int level) {
                super(Command.RECORD_DATA_TRANSFER, true);
                this.duration = duration;
                this.pattern = pattern;
                this.level = level;
            }

            /**
             * Layout is duration (3 bytes), pattern, level. Here pattern 0 means no pattern, and 1
             * to 3 map to SIMPLE, NATURAL and CUSTOM by subtracting one; e.g. byte 2 gives NATURAL
             * (ordinal 1).
             */
            @Nullable
            public static TransferRecord parse(@NonNull ByteBuffer buffer) {
                if (buffer.position() + 5 <= buffer.capacity()) {
                    int duration = toDurationSec(buffer);
                    int pattern = buffer.get();
                    byte level = buffer.get();
                    if (duration >= 0 && pattern <= 3 && level > 0) {
                        PatternMode _pattern = pattern == 0 ? null : PatternMode.fromByte((byte)(pattern - 1));
                        // && binds tighter than ||, so this reads as (no pattern and level up to
                        // 2) or (pattern and level up to 6); level above zero was already checked.
                        if (_pattern == null && level <= 2 || _pattern != null && level <= 6) {
                            return new TransferRecord(duration, _pattern, level);
                        }
                    }
                }
                return null;
            }
        }
    }

    /**
     * Four-byte device snapshot. pattern may be NONE or null, and level is null whenever the mode
     * allows no level for the raw byte.
     */
    public static class CoreState {
        @NonNull public final DeviceMode mode;
        @Nullable public final PatternMode pattern;
        @Nullable public final Byte level;
        @NonNull public final PowerMode power;
        private CoreState(@NonNull DeviceMode mode, @Nullable PatternMode pattern, @Nullable Byte level, @NonNull PowerMode power) {
            this.mode = mode;
            this.pattern = pattern;
            this.level = level;
            this.power = power;
        }
        /**
         * Reads mode, pattern, level and power in that order, consuming all four bytes before
         * deciding. Example: 01 00 03 00 gives PUMPING, SIMPLE, level 3, ON and is accepted. 00 FF
         * 03 00 gives STIMULATING with level 3 above its limit of 2, so level is null and, with
         * power ON, the state is rejected; the same bytes ending in 03 (OFF) are accepted with a
         * null level.
         */
        @Nullable
        static CoreState parse(@NonNull ByteBuffer buffer) {
            if (buffer.position() + 4 <= buffer.capacity()) {
                DeviceMode mode = DeviceMode.fromByte(buffer.get());
                PatternMode pattern = PatternMode.fromByte(buffer.get());
                byte _level = buffer.get();
                // An unknown mode byte gives no level, and the whole state is then rejected below
                // anyway.
                Byte level = mode == null ? null : mode.level(_level);
                PowerMode power = PowerMode.fromByte(buffer.get());
                // Accepted only if mode and power are known, PUMPING carries a decoded pattern,
                // and power ON carries a valid level.
                if (mode != null && (mode != DeviceMode.PUMPING || pattern != null) && (power != PowerMode.ON || level != null) && power != null) {
                    return new CoreState(mode, pattern, level, power);
                }
            }
            return null;
        }
    }

    /**
     * Maps an advertised local name to a variant by exact, case-sensitive comparison; null or
     * unknown names give null.
     */
    public enum Variant {
        SINGLE("BPS-PIGEON"),DOUBLE("BPD-PIGEON");;

        public final String localName;
        Variant(String localName) {
            this.localName = localName;
        }

        @Nullable
        public static Variant parse(@Nullable String name) {
            if (name != null) {
                Variant[] values = Variant.values();
                for (Variant value: values) {
                    if (name.equals(value.localName)) {
                        return value;
                    }
                }
            }
            return null;
        }
    }

    /**
     * The low nibble of a command byte names the command, and the high nibble gives the direction:
     * 0xA for requests, 0x5 for responses. E.g. PUMPING_DATA goes out as 0xA1 and as a response
     * appears as 0x51.
     */
    public enum Command implements ByteEnum {
        PUMPING_DATA(0x01),
        PUMPING_END(0x02),
        BUTTON_DATA(0x03),
        CUSTOM_PATTERN(0x04),
        CUSTOM_PARAMETER(0x05),
        SET_DEVICE_ID(0x06),
        MODE_DATA_TRANSFER(0x0A),
        BATTERY_STATE_TRANSFER(0x0B),
        PUMPING_TIME_TRANSFER(0x0C),
        RECORD_DATA_TRANSFER(0x0D),
        RESULT_SET_DEVICE_ID(0x0E);

        private static final int MASK_TYPE = 0xF0;
        private static final int MASK_COMMAND = 0x0F;

        private static final int TYPE_REQUEST = 0xA0;
        private static final int TYPE_RESPONSE = 0x50;

        private final int code;

        Command(int code) {
            // All codes are below 0x80, so the narrowing to byte and back to int leaves them
            // unchanged, and they compare directly with masked nibbles.
            this.code = (byte)code;
        }

        /**
         * Ignores the type nibble, so 0xA3 and 0x53 both match BUTTON_DATA.
         */
        public boolean isCommandOf(byte data) {
            return (data & MASK_COMMAND) == this.code;
        }

        public boolean isCentral() {
            return isCentral(this.value());
        }

        public boolean isPeripheral() {
            return isPeripheral(this.value());
        }

        /**
         * The byte is sign-extended to int, but masking with 0xF0 keeps only the type nibble, e.g.
         * 0xA1 (-95) masks to 0xA0.
         */
        public static boolean isRequest(byte command) {
            return (command & MASK_TYPE) == TYPE_REQUEST;
        }

        public static boolean isResponse(byte command) {
            return (command & MASK_TYPE) == TYPE_RESPONSE;
        }

        public byte toRequest() {
            return (byte)(TYPE_REQUEST | code);
        }

        public byte toResponse() {
            return (byte)(TYPE_RESPONSE | code);
        }

        /**
         * Drops the type nibble before the lookup, so any high nibble yields a command;
         * parseMessageHeader rechecks the full byte. Low nibbles 0x0, 0x7 to 0x9 and 0xF give
         * null.
         */
        @Nullable
        public static Command fromByte(byte data) {
            return _fromByte((byte) (data & MASK_COMMAND), Command.values());
        }

        /**
         * Compares the raw byte, so it expects a bare code; a full header byte such as 0xA1 or
         * 0x51 lies outside both ranges, as do 0x06 and 0x0E.
         */
        public static boolean isCentral(byte data) {
            return 0x01 <= data && data <= 0x05 ;
        }

        public static boolean isPeripheral(byte data) {
            return 0x0A <= data && data <= 0x0D;
        }

        @Override
        public byte value() {
            return (byte) code;
        }
    }

    /**
     * parseMessageHeader yields all of these except COMMAND_ERROR; createResponseMessage writes
     * the chosen code into the byte after the command.
     */
    public enum Result implements ByteEnum {
        NO_ERROR(0), LENGTH_ERROR(1), HEADER_ERROR(2), COMMAND_ERROR(3), CHECKSUM_ERROR(4);
        public final byte code;
        Result(int byteValue) {
            this.code = (byte) byteValue;
        }

        @Nullable
        public static Result fromByte(byte data) {
            return _fromByte(data, Result.values());
        }

        @Override
        public byte value() {
            return code;
        }
    }

    /**
     * Wire values are STIMULATING 0 and PUMPING 1 from the ordinal, and NONE 0xFF through its
     * override.
     */
    public enum DeviceMode implements ByteEnum {
        STIMULATING, PUMPING, NONE {
            @Override public byte value() {
                return (byte) 0xFF;
            }
        };

        @Nullable
        public static DeviceMode fromByte(byte data) {
            return _fromByte(data, DeviceMode.values());
        }

        @Override
        public byte value() {
            return (byte) ordinal();
        }

        /**
         * Returns the byte only inside the mode's range: 1 to 2 for STIMULATING, 1 to 6 for
         * PUMPING; NONE never has a level.
         */
        @Nullable
        public Byte level(byte data) {
            if (this == STIMULATING) {
                return data > 0 && data <= 2 ? data : null;
            } else if (this == PUMPING) {
                return data > 0 && data <= 6 ? data : null;
            }
            return null;
        }
    }

    /**
     * Wire values are SIMPLE 0, NATURAL 1, CUSTOM 2 and NONE 0xFF; TransferRecord uses a shifted
     * encoding instead.
     */
    public enum PatternMode implements ByteEnum {
        SIMPLE, NATURAL, CUSTOM, NONE {
            @Override public byte value() {
                return (byte) 0xFF;
            }
        };
        @Nullable
        public static PatternMode fromByte(byte data) {
            return _fromByte(data, PatternMode.values());
        }

        @Override
        public byte value() {
            return (byte)ordinal(); //enum의 순서
        }
    }

    /**
     * Wire values start at 1, so PREPARE is 1 and RECORD is 8, and byte 0 maps to no button.
     */
    public enum ButtonValue implements ByteEnum {
        PREPARE, PUMPING_MODE, UP, DOWN, POWER_OFF, PAUSE, POWER_ON, RECORD;

        @Nullable
        public static ButtonValue fromByte(byte data) {
            return _fromByte(data, ButtonValue.values());
        }

        @Override
        public byte value() {
            return (byte) (ordinal() + 1);
        }
    }

    /**
     * Wire values are the ordinals, ON 0 to OFF 3.
     */
    public enum PowerMode implements ByteEnum {
        ON, RUN, PAUSE, OFF;
        @Nullable
        public static PowerMode fromByte(byte data) {
            return _fromByte(data, PowerMode.values());
        }

        @Override
        public byte value() {
            return (byte) ordinal();
        }
    }

    /**
     * Wire values are the ordinals, ADAPTER 0 to FULL 6.
     */
    public enum BatteryState implements ByteEnum {
        ADAPTER, LOW, L1, L2, L3, L4, FULL;
        @Nullable
        public static BatteryState fromByte(byte data) {
            return _fromByte(data, BatteryState.values());
        }

        @Override
        public byte value() {
            return (byte) ordinal();
        }
    }

    /**
     * UUID_DESC_CONFIG is the standard Client Characteristic Configuration descriptor, the one
     * written to turn on notifications for a characteristic.
     */
    public final static UUID UUID_SERVICE =  UUID.fromString("0003cdd0-0000-1000-8000-00805f9b0131");
    public final static UUID UUID_CHAR_READ =  UUID.fromString("0003cdd1-0000-1000-8000-00805f9b0131");
    public final static UUID UUID_CHAR_WRITE =  UUID.fromString("0003cdd2-0000-1000-8000-00805f9b0131");
    public final static UUID UUID_DESC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * A packet is 1 length byte + 1 command byte + 17 body bytes + 1 checksum byte = 20. Byte 0
     * always holds 17, whatever the real payload length, and PADDING fills unused body bytes.
     */
    private final static int LEN_PACKET = 20;
    private static final byte LEN_PAYLOAD = 17;
    public static final byte PADDING = (byte) 0xFF;

    private BBA050() {}

    // utils
    @Nullable
    private static <T extends ByteEnum> T _fromByte(byte data, @NonNull T[] entries) {
        // Linear scan comparing value() rather than ordinal; the first match wins, and null means
        // no constant carries that byte.
        for (T e: entries) {
            if (e.value() == data) {
                return e;
            }
        }
        return null;
    }

    /**
     * Adds the signed bytes and keeps the low 8 bits. That result is the same as summing them
     * unsigned, because only the sum modulo 256 survives.
     */
    private static byte checksum(@NonNull byte[] message, int offset, int len) {
        int n = 0;
        for (int i = 0; i < len ; ++i) {
            n += message[offset + i];
        }
        return (byte)(n & 0x00FF);
    }

    // create write message
    private static byte[] createRequestMessage(@NonNull Command command, @Nullable byte[] payload) {
        // A null payload yields a body of pure padding. Example: PUMPING_END gives 0x11, 0xA2 and
        // 17 bytes of 0xFF; they sum to 4514, whose low byte 0xA2 becomes the checksum.
        if (payload != null && payload.length > LEN_PAYLOAD) {
            throw new IllegalArgumentException("invoked with payloads bigger than the specification");
        }

        ByteBuffer buffer = ByteBuffer.allocate(LEN_PACKET);
        buffer.put((byte) LEN_PAYLOAD);
        buffer.put(command.toRequest());
        if (payload != null) {
            buffer.put(payload);
        }
        // Pads up to position 19 so that exactly the last byte is left for the checksum.
        while (buffer.position() < LEN_PAYLOAD + 2) {
            buffer.put(PADDING);
        }
        buffer.put(checksum(buffer.array(), 0, LEN_PACKET - 1));
        return buffer.array();
    }

    /**
     * The result byte takes one body slot, so at most 16 payload bytes fit, and a null payload
     * leaves 16 bytes of padding.
     */
    private static byte[] createResponseMessage(@NonNull Command command, @NonNull Result result, @Nullable byte[] payload) {
        if (payload != null && payload.length > LEN_PAYLOAD - 1) {
            throw new IllegalArgumentException("invoked with payloads bigger than the specification");
        }

        ByteBuffer buffer = ByteBuffer.allocate(LEN_PACKET);
        buffer.put((byte) LEN_PAYLOAD);
        buffer.put(command.toResponse());
        buffer.put(result.value());
        if (payload != null) {
            buffer.put(payload);
        }
        while (buffer.position() < LEN_PAYLOAD + 2) {
            buffer.put(PADDING);
        }
        buffer.put(checksum(buffer.array(), 0, LEN_PACKET - 1));
        return buffer.array();
    }

    public interface OnParseHeader {
        void onParse(@NonNull Result result, @Nullable Command command, Boolean isRequest, @Nullable byte[] payload);
    }

    /**
     * Always calls onParse exactly once and synchronously; command, isRequest and payload are null
     * unless the result is NO_ERROR. Checks run in order: size, length byte, checksum at index 19,
     * then command byte. Bytes after the first 20 are ignored. On success the payload is a 17-byte
     * copy of indices 2 to 18, which for responses starts with the result byte.
     */
    public static void parseMessageHeader(@NonNull byte[] data, @NonNull OnParseHeader onParse) {
        if (data.length < LEN_PACKET)  {
            onParse.onParse(Result.LENGTH_ERROR, null, null, null);
        } else if (data[0] != LEN_PAYLOAD) {
            onParse.onParse(Result.LENGTH_ERROR, null, null, null);
        } else if (data[LEN_PACKET - 1] != checksum(data, 0, LEN_PACKET - 1)) {
            onParse.onParse(Result.CHECKSUM_ERROR, null, null, null);
        } else {
            byte command = data[1];
            Command _command = Command.fromByte(command);
            // The full byte must equal the request or response form exactly; e.g. 0xB1 decodes to
            // PUMPING_DATA through the mask but matches neither 0xA1 nor 0x51, so it yields
            // HEADER_ERROR.
            if (_command != null && _command.toRequest() == command) {
                onParse.onParse(Result.NO_ERROR, _command, true, Arrays.copyOfRange(data, 2, LEN_PACKET - 1));
            } else if (_command != null && _command.toResponse() == command) {
                onParse.onParse(Result.NO_ERROR, _command, false, Arrays.copyOfRange(data, 2, LEN_PACKET - 1));
            } else {
                onParse.onParse(Result.HEADER_ERROR, null, null, null);
            }
        }
    }

    // duration as hours, minutes, seconds -> seconds
    public static int toDurationSec(byte[] data, int offset) {
        // offset below length - 2 ensures offset + 2 is in range; a null array, a negative offset
        // or too few bytes give -1.
        if (data != null && offset >= 0 && offset < data.length - 2) {
            return toDurationSec(data[offset], data[offset + 1], data[offset + 2]);
        }
        return -1;
    }

    /**
     * Consumes three bytes, or returns -1 without reading when fewer than three remain before
     * capacity.
     */
    public static int toDurationSec(@NonNull ByteBuffer buffer) {
        if (buffer.position() + 3 <= buffer.capacity()) {
            return toDurationSec(buffer.get(), buffer.get(), buffer.get());
        }
        return -1;
    }

    /**
     * Uses signed bytes with no range check, e.g. 01 02 03 gives 3600 + 120 + 3 = 3723, while a
     * byte of 0x80 or more counts as negative.
     */
    public static int toDurationSec(byte hours, byte minutes, byte seconds) {
        return hours * 3600 + minutes * 60 + seconds;
    }

    /**
     * Keeps requests and responses in one deque, always served from the head on the handler's
     * thread. Each poll writes the head, and a notice 100 ms later counts the try and schedules
     * the next poll; finished heads are dropped, and their callbacks run, at the start of the
     * following poll.
     */
    public static class WriteQueue {
        /**
         * Performs the actual write; poll calls it while holding the queue lock.
         */
        public static  interface Action {
            void write(byte[] message);
        }

        /**
         * Called once a message leaves the queue, from poll or cancelRequests, with its try count
         * and completion flag at that moment.
         */
        public static interface Callback {
            void onRemove(@NonNull Message message, int tryCount, boolean isCompleted);
        }

        public static interface MessagePredicate {
            boolean includes(@NonNull Message message);
        }

        /**
         * tryCount counts write notices that matched this message while it was at the head;
         * isCompleted is set only through markAsCompleted.
         */
        public static class Message {
            public final boolean isRequest;
            @NonNull public final Command command;
            @NonNull private final byte[] message;
            @Nullable public final Object tag;
            @Nullable private final Callback callback;

            private int tryCount = 0;
            private boolean isCompleted = false;

            Message(boolean isRequest, @NonNull Command command, @NonNull byte[] message, @Nullable Object tag, @Nullable Callback callback) {
                this.isRequest = isRequest;
                this.command = command;
                this.message = message;
                this.tag = tag;
                this.callback = callback;
            }

            private void runCallback() {
                if (callback != null) {
                    callback.onRemove(this, tryCount, isCompleted);
                }
            }
        }

        /**
         * Called from poll whenever it finds the queue empty.
         */
        public interface OnEmptyQueueListener {
            void onDetectEmptyQueue(@NonNull WriteQueue that);
        }

        /**
         * Also serves as the lock for all mutable state of the queue.
         */
        private final ArrayDeque<Message> mQueue = new ArrayDeque<>();
        private final Handler mHandler;
        private final Action mAction;
        /**
         * The last request handed to the Action; a response at the head does not replace it.
         */
        @Nullable private Message mCurrentRequest = null;
        @Nullable private OnEmptyQueueListener mListener = null;
        /**
         * _isPolling is true while a poll from _poll is pending; _timestamp is the time of the
         * last write or write notice; _idx grows with each poll, and a scheduled poll runs only if
         * the value is unchanged.
         */
        private volatile boolean _isPolling = false;
        private volatile long _timestamp = 0;
        private volatile long _idx = 0;

        // last duration passed to writeResponse; selects the background poll interval
        private int mDuringTime;

        /**
         * A null looper falls back to the main looper; every scheduled poll and write notice runs
         * on that thread.
         */
        public WriteQueue(@Nullable Looper looper, @NonNull Action action) {
            this.mHandler = new Handler(looper != null ? looper : Looper.getMainLooper());
            this.mAction = action;
        }

        /**
         * Keeps at most one poll pending: calls made while one is pending are dropped, so the
         * interval already scheduled wins.
         */
        private void _poll (long interval) {
            if (!_isPolling) {
                _isPolling = true;
                long idx = _idx;
                // _isPolling is cleared even when the generation has moved on. Otherwise a stale
                // runnable would block every later _poll call.
                Runnable action = () -> {
                    synchronized (mQueue) {
                        _isPolling = false;
                        // If another poll has run since scheduling, e.g. through _pollImmediate,
                        // this one is skipped so the head is not written twice.
                        if (_idx == idx) {
                            poll();
                        }
                    }
                };

                if (interval <= 0) {
                    mHandler.post(action);
                } else {
                    mHandler.postDelayed(action, interval);
                }
            }
        }

        /**
         * Equal when both are the same array or have equal contents; the hex dump of both is
         * logged only when asked for and both arrays are non-null but differ.
         */
        private static boolean isEqualMessage(@Nullable byte[] data1, @Nullable byte[] data2, boolean logField) {
            boolean isEqual = data1 == data2 || (data1 != null && data2 != null && Arrays.equals(data1, data2));
            if (logField && !isEqual && data1 != null && data2 != null) {
                Log.i(TAG, String.format("expecting : %s", PigeonPacket.hexString(data1)));
                Log.i(TAG, String.format("received  : %s", PigeonPacket.hexString(data2)));
            }
            return isEqual;
        }

        /**
         * Drops finished heads first: responses after one counted write, and requests once
         * completed or after more than 10 counted writes. An uncompleted request is therefore
         * written 11 times, about 350 ms apart (100 ms notice + 250 ms poll), or 600 ms apart for
         * SET_DEVICE_ID, and is removed at the twelfth poll.
         */
        private void poll() {
            synchronized (mQueue) {
                // Bumping the counter invalidates any poll that is still scheduled.
                _idx += 1;
                Message front;
                while ((front = mQueue.peek()) != null && (
                                (!front.isRequest && front.tryCount > 0)
                             || (front.isRequest && (front.tryCount > 10 || front.isCompleted))
                       )) {
                    mQueue.remove();
                    front.runCallback();
                }
                // The head stays queued after writing; only a later poll decides to remove it.
                if (front != null) {
                    if (front.isRequest) {
                        mCurrentRequest = front;
                    }
                    byte[] message = front.message;
                    mAction.write(message);
                    _timestamp = System.currentTimeMillis();
                    // This notice drives the next cycle; if the head has changed by then, it
                    // matches nothing and schedules no poll.
                    mHandler.postDelayed(() -> notifyWriteStatus(message, true, false), 100);
                } else if (mListener != null) {
                    mCurrentRequest = null;
                    mListener.onDetectEmptyQueue(this);
                }
            }
        }

        /**
         * The bytes are passed on as a payload, so they get a header, padding and checksum, and
         * more than 17 bytes throw IllegalArgumentException.
         */
        public void add(@NonNull Command command, @NonNull byte[] message) {
            add(command, message, null, null);
        }

        public void add(@NonNull Command command, @Nullable byte[] payload, @Nullable Object tag, @Nullable Callback callback) {
            add(command, payload, null, tag, callback);
        }

        /**
         * The bytes are queued as they are, as a request, with no tag or callback.
         */
        public void addCompleteMessage(@NonNull Command command, @NonNull byte[] message) {
            add(command, null, message, null, null);
        }

        /**
         * With both payload and message null nothing is queued. An oversized payload throws before
         * the lock is taken. A poll is started only when the queue was empty; otherwise the new
         * message waits for the cycle driven by the head's write notices.
         */
        private void add(@NonNull Command command, @Nullable byte[] payload, @Nullable byte[] message, @Nullable Object tag, @Nullable Callback callback) {
            byte[] _message = message != null ? message : payload != null ? createRequestMessage(command, payload) : null;
            if (_message != null) {
                synchronized (mQueue) {
                    boolean empty = mQueue.isEmpty();
                    mQueue.add(new Message(true, command, _message, tag, callback));
                    if (empty) {
                        _poll(0);
                    }
                }
            }
        }

        /**
         * Refreshes _timestamp even when nothing matches. Only a match with the head counts a try
         * (when update is set), schedules the next poll and returns true; a mismatch returns false
         * and schedules nothing.
         */
        boolean notifyWriteStatus(@NonNull byte[] request, boolean update, boolean invoked) {
            synchronized (mQueue) {
                _timestamp = System.currentTimeMillis();
                Message message = mQueue.peek();
                if (message != null && isEqualMessage(message.message, request, invoked)) {
                    if (update) {
                        message.tryCount += 1;
                    }
                    if (message.isRequest) {
                        if (message.command == Command.SET_DEVICE_ID) {
                            _poll(500);
                        } else {
                            _poll(250);
                        }

                    } else {
                        // Responses are followed after 150 ms, except in the background when the
                        // last duration was 100 to 600, e.g. 300 gives 800 ms.
                        if ( Systems.Task.isRunForeground() ) {
                            Log.i(TAG, "foreground");
                            _poll(150);
                        } else {
                            if ( mDuringTime <= 600 && mDuringTime >= 100) {
                                Log.i(TAG, "background : duringTime = " + mDuringTime);
                                _poll(800);
                            } else {
                                _poll(150);
                            }
                        }
                    }
                    return true;
                }
            }
            return false;
        }

        /**
         * Only the current request with this command is marked, and only after at least one
         * counted write; it is removed at the next scheduled poll, whose callback then sees
         * isCompleted true.
         */
        public void markAsCompleted(@NonNull Command command) {
            synchronized (mQueue) {
                if (mCurrentRequest != null && mCurrentRequest.command == command) {
                    if (mCurrentRequest.tryCount == 0) {
                        Log.i(TAG, "removing request with 0 try count...");
                    } else {
                        mCurrentRequest.isCompleted = true;
                    }
                }
            }
        }

        /**
         * Sends a response with no payload ahead of everything else, including an in-flight
         * request, whose pending notice then mismatches; _pollImmediate is what schedules the
         * write. A copy of the response already at the head is not queued twice. duringTime is
         * stored before locking and picks the background interval.
         */
        public void writeResponse(@NonNull Command command, @NonNull Result result, @NonNull int duringTime) {
            mDuringTime = duringTime;
            synchronized (mQueue) {
                byte[] message = createResponseMessage(command, result, null);
                Message top = mQueue.peek();
                boolean isEqualMessage = top != null && !top.isRequest && isEqualMessage(top.message, message, false);
                if (!isEqualMessage) {
                    mQueue.addFirst(new Message(false, command, message, null, null));
                    _pollImmediate();
                }
            }
        }

        /**
         * Keeps writes at least 150 ms apart, e.g. a last write 40 ms ago gives 110 ms. When a
         * poll is pending, a second runnable tied to the current counter is posted: whichever runs
         * first polls and bumps _idx, so the other does nothing; this one also clears _isPolling.
         */
        private void _pollImmediate() {
            synchronized (mQueue) {
                long interval = _timestamp + 150 - System.currentTimeMillis(); //NOTE: _timestamp는 최근에 보낸 시간 , 150는 delay를 줌, _poling중일땐 현재 폴링중인 시간(_timestamp)부터 150밀리초 뒤에 집어 넣음
                if (!_isPolling) {
                    _poll(interval <= 0 ? 0 : interval);
                } else {
                    long idx = _idx;
                    Runnable action = () -> {
                        synchronized (mQueue) {
                            if (idx == _idx) {
                                _isPolling = false;
                                poll();
                            }
                        }
                    };
                    if (interval <= 0) {
                        mHandler.post(action);
                    } else {
                        mHandler.postDelayed(action, interval);
                    }
                }
            }
        }

        /**
         * If the queue is already empty, a poll is scheduled so the new listener is told; null
         * just detaches the listener.
         */
        public void setListener(OnEmptyQueueListener listener) {
            synchronized (mQueue) {
                this.mListener = listener;
                if (listener != null && mQueue.isEmpty()) {
                    _poll(0);
                }
            }
        }

        /**
         * Stays set after a request completes until another request is written, it is cancelled,
         * or an empty queue is seen with a listener set.
         */
        @Nullable
        public Command getCurrentCommand() {
            synchronized (mQueue) {
                return mCurrentRequest != null ? mCurrentRequest.command : null;
            }
        }

        /**
         * Iterates a copy so removal cannot disturb the loop. Callbacks run inside the lock with
         * the current try count; the lock is re-entrant, so a callback on this thread may add
         * messages.
         */
        public void cancelRequests(@NonNull MessagePredicate predicate) {
            synchronized (mQueue) {
                Message head = mQueue.peek();
                ArrayList<Message> messages = new ArrayList<>(mQueue);
                for (Message message: messages) {
                    if (predicate.includes(message)) {
                        mQueue.remove(message);
                        if (mCurrentRequest == message) {
                            mCurrentRequest = null;
                        }
                        message.runCallback();
                    }
                }
                // A removed head's pending write notice finds another head and schedules no
                // poll, so the remaining messages are polled from here.
                if (mQueue.peek() != head && !mQueue.isEmpty()) {
                    _poll(250);
                }
            }
        }

        /**
         * Matches every message, so queued responses are dropped along with requests.
         */
        public void cancelAllRequests() {
            cancelRequests(message -> true);
        }
    }
}
