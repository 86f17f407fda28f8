/*
 * Drives the breast-pump control screen. It first fetches the user's registered devices from the
 * server, then gets a live BBA050Manager, either from the shared device searcher or from a timed
 * BLE scan that accepts only devices whose advertised code matches a registered one. Payloads from
 * that manager are drawn onto the level bars, battery icon, mode lamps, timer and power button.
 * Button taps go back through the manager, and only while it is alive. When a session ends or the
 * device reports power off, the last mode, level, duration and device id are put into a bundle and
 * a record screen is opened. setManager is the only place listeners are attached or detached, and
 * a dropped connection clears the manager and starts a new scan.
 */
package com.beldanix.app.swtch.activity.pumping;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.beldanix.app.swtch.R;
import com.beldanix.app.swtch.activity.main.BaseActivity;
import com.beldanix.app.swtch.activity.my_setting.MySettingActivity;
import com.beldanix.app.swtch.bluetooth.BLEDeviceManager;
import com.beldanix.app.swtch.bluetooth.BLEDeviceSearcher;
import com.beldanix.app.swtch.bluetooth.devices.BBA050;
import com.beldanix.app.swtch.bluetooth.devices.BBA050Manager;
import com.beldanix.app.swtch.bluetooth.packet.PigeonPacket;
import com.beldanix.app.swtch.common.PigeonApp;
import com.beldanix.app.swtch.data.net.APIManager;
import com.beldanix.app.swtch.data.net.model.BaseResponse;
import com.beldanix.app.swtch.data.net.model.DeviceResponse;
import com.beldanix.app.swtch.data.net.model.PumpingRecordResponse;
import com.beldanix.app.swtch.utils.PermissionUtil;

import java.util.List;

import org.jdeferred.DonePipe;
import org.jdeferred.Promise;

/**
 * Receives both connection changes and decoded payloads from the manager it holds; the listeners
 * are registered in setManager, not at construction.
 */
public class PumpingActivity extends BaseActivity implements BLEDeviceManager.ConnectionStateListener, BBA050Manager.OnPayloadListener {

    private static final String TAG = PumpingActivity.class.getSimpleName();
    /**
     * Request code passed with the BLE permission request in checkBLEState.
     */
    private static final int REQUEST_BLE = 0x10;

    /**
     * Callback shape used by ifConnected, so an action runs only when a live manager exists.
     */
    private interface IfManagerConnected {
        void with(@NonNull BBA050Manager manager);
    }

    /**
     * Selects what updateBleState draws; a null state is drawn the same as DISABLED.
     */
    private enum BLEState {
        DISABLED,
        SEARCHING,
        CONNECTED
    }

    private View btnBle;
    private ImageView imgBle;
    private TextView txtBle;
    private ImageButton btnPower = null;
    private TextView txtTimer = null;
    private TextView txtBabyNickname = null;
    private TextView txtMode = null;
    private ImageView ivSignal1, ivSignal2, ivSignal3, ivSignal4, ivSignal5, ivSignal6, ivBattery;
    private ImageButton btnUp = null;
    private ImageView babyIcon = null;
    private ImageButton btnDown = null;
    private ImageView imgMainMode11, imgMainMode12, imgMainMode21, imgMainMode22, imgMainMode23;
    private ImageButton btnMassage;
    private ImageButton btnMilking;
    private ImageView imgPower;
    private View btnSetting;
    private View btnRecord;
    /**
     * Last core state given to modeSetting. recordDataSetting reads it to derive the mode type and
     * level, and modeSetting(null) resets it to null.
     */
    private BBA050.CoreState mDeviceState = null;
    /**
     * Counts time ticks; only its parity matters, choosing the baby frame. Each payload resets it
     * to 0 once it is above 30.
     */
    private int babyIconFrameCount = 0;
    private AnimationDrawable refreshAnim;
    private static final int TIME = 3 * 1000;

    /**
     * Registered devices from the server, null until getDevices answers; onResume skips
     * initBluetooth while it is still null.
     */
    private DeviceResponse.List mDevices = null;
    /**
     * Non-null while a scan is running. startSearching starts no second scan while it is set, and
     * the scan's finish callback sets it back to null.
     */
    private BLEDeviceSearcher.SearchHandler mSearchHandler;
    private BLEState mBleState = null;
    private BBA050Manager mManager;
    private Bundle bundle;
    /**
     * A value of -1 means "no value" for both enum values and raw bytes, just as null does.
     * Callers then fall back to level 0 or skip drawing the mode.
     */
    private static boolean _invalid(@Nullable BBA050.ByteEnum _item) {
        return _item == null || _item.value() == -1;
    }
    private static boolean _invalid(@Nullable Byte _item) {
        return _item == null || _item == -1;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pumping);
        actMain = this;
        init();
        listener();
        // The device list is fetched once per creation. Bluetooth setup waits for it because
        // hasDeviceCode and getConnectedDevice need it to match scanned and connected devices.
        APIManager.promiseHandler(new APIManager.CallbackHandler<BaseResponse<DeviceResponse.List>>() {
            @Override
            public void onCreateCallback(@NonNull APIManager.ApiCallback<BaseResponse<DeviceResponse.List>> listener) {
                new APIManager(actMain).getDevices(listener);
            }
        }).then(new DonePipe<BaseResponse<DeviceResponse.List>, Object, Object, Object>() {
            @Override
            public Promise<Object, Object, Object> pipeDone(BaseResponse<DeviceResponse.List> result) {
                // Stored before the lifecycle check, so onResume can see the list even if this
                // reply lands while the screen is being torn down.
                mDevices = result.data;
                // The reply can arrive after the activity has gone, when showing an alert or
                // starting a scan would act on a dead window.
                if (!PumpingActivity.this.isFinishing() && !PumpingActivity.this.isDestroyed()) {
                    // With no registered pump, no scanned code could ever match, so an alert is
                    // shown instead of scanning.
                    if (result.data != null && result.data.devices != null && result.data.devices.size() != 0) {
                        initBluetooth();
                    } else {
                        Log.d("ysk-ok", "吸乳器尚未注册-3");
                        showAlert(null, getString(R.string.device_not_registered), () -> {
                        });
                    }
                }
                return null;
            }
        });
    }

    @Override
    protected void init() {
        super.init();
        txtBabyNickname = findViewById(R.id.txtBabyNickname);
        txtTimer = findViewById(R.id.txtTimeer);
        btnSetting = findViewById(R.id.btnSetting);
        btnRecord = findViewById(R.id.btnRecord);
        btnPower = findViewById(R.id.btnPower);
        btnBle = findViewById(R.id.btnBle);
        imgBle = findViewById(R.id.imgBle);
        txtBle = findViewById(R.id.txtBle);
        btnMilking = findViewById(R.id.btn_milking);
        btnMassage = findViewById(R.id.btn_massage);
        btnUp = findViewById(R.id.btnUp);
        babyIcon = findViewById(R.id.babyIcon);
        btnDown = findViewById(R.id.btnDown);
        ivSignal1 = findViewById(R.id.imgSignal1);
        ivSignal2 = findViewById(R.id.imgSignal2);
        ivSignal3 = findViewById(R.id.imgSignal3);
        ivSignal4 = findViewById(R.id.imgSignal4);
        ivSignal5 = findViewById(R.id.imgSignal5);
        ivSignal6 = findViewById(R.id.imgSignal6);
        ivBattery = findViewById(R.id.imgBattery);
        txtMode = findViewById(R.id.txtMode);
        imgPower = findViewById(R.id.imgPower);
        imgMainMode11 = findViewById(R.id.imgMainMode11);
        imgMainMode12 = findViewById(R.id.imgMainMode12);
        imgMainMode21 = findViewById(R.id.imgMainMode21);
        imgMainMode22 = findViewById(R.id.imgMainMode22);
        imgMainMode23 = findViewById(R.id.imgMainMode23);

        // The long-click listener set below is replaced by the one in listener(), which onCreate
        // calls right after init.
        topLeftBackTitle("");
        imgPower.setOnClickListener(v -> {
        });

        btnSetting.setOnClickListener(view -> moveActivity(MySettingActivity.class, null));

        btnPower.setOnLongClickListener(v -> {
            ifConnected(manager -> {
                manager.sendEndRequest(null);
            });
            return false;
        });
        // The baby shows the stop frame until time ticks start toggling it.
        babyIcon.setImageResource(R.drawable.img_baby_stop);
    }

    /**
     * Returns true only when permission is granted and the shared searcher already holds a live
     * BBA050Manager, which is then adopted. In every other case it returns false after starting a
     * scan, requesting permission or showing the refusal alert. The scan callback or the
     * permission callback then finishes the work later.
     */
    private boolean checkBLEState() {
        PermissionUtil.Result result = PermissionUtil.checkSelfPermissions(this, PermissionUtil.PERMISSION_BLE);
        if (result == PermissionUtil.Result.GRANTED) {
            BBA050Manager manager = PigeonApp.getInstance(this).getDeviceSearcher().firstManager(BBA050Manager.class, candidate -> candidate.isAlive());
            if (manager != null) {
                setManager(manager);
                return true;
            } else {
                startSearching();
            }
        } else if (result == PermissionUtil.Result.NOT_DETERMINED) {
            PermissionUtil.requestPermissions(this, PermissionUtil.PERMISSION_BLE, REQUEST_BLE);
        } else {
            showAlert(null, getString(R.string.location_service_refused));
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // A grant re-runs checkBLEState, so the reuse-or-scan path follows. Results other than
        // GRANTED and REFUSED do nothing.
        PermissionUtil.Result result = PermissionUtil.processResult(grantResults);
        if (result == PermissionUtil.Result.GRANTED) {
            checkBLEState();
        } else if (result == PermissionUtil.Result.REFUSED) {
            showAlert(null, getString(R.string.location_service_refused));
        }
    }

    /**
     * If a manager is available right now, it is asked at once for a full data snapshot. Otherwise
     * the device panel is blanked while a scan or permission request is pending.
     */
    public void initBluetooth() {
        if (checkBLEState()) {
            ifConnected(manager -> manager.sendDataRequest(null));
        } else {
            clearDeviceStateUI();
        }
    }

    /**
     * Matches a scanned hex code against the registered codes, ignoring case; for example "0a1b"
     * matches a stored "0A1B". A null code or a null device list gives false.
     */
    private boolean hasDeviceCode(@Nullable String codeString) {
        if (codeString != null) {
            List<DeviceResponse> _devices = mDevices != null ? mDevices.devices : null;
            if (_devices != null) {
                for (DeviceResponse _dev : _devices) {
                    // equalsIgnoreCase is called on the stored code, so every registered entry
                    // checked here needs a non-null deviceCode.
                    if (_dev.deviceCode.equalsIgnoreCase(codeString)) {
                        return true;
                    }
                }
            } else {
                Log.i("PIGEON_BLE", "device list null");
            }
        }
        return false;
    }

    /**
     * mManager is read once into a local, so the alive check and the callback use the same
     * instance even if setManager swaps it. With no manager or a dead one, the action is dropped
     * without notice.
     */
    private void ifConnected(@NonNull IfManagerConnected callback) {
        BBA050Manager manager = mManager;
        if (manager != null && manager.isAlive()) {
            callback.with(manager);
        }
    }

    private void setBleStateImage(@Nullable BLEState state) {
        mBleState = state;
        updateBleState();
    }

    /**
     * Finds the registered entry whose code equals the current manager's code, ignoring case. It
     * returns null when there is no manager, no list or no match; recordDataSetting takes the id
     * from it.
     */
    private DeviceResponse getConnectedDevice() {
        String deviceCode = mManager != null ? mManager.getDeviceCodeHexString() : null;
        if (deviceCode != null) {
            List<DeviceResponse> _devices = mDevices != null ? mDevices.devices : null;
            if (_devices != null) {
                for (DeviceResponse _device : _devices) {
                    if (deviceCode.equalsIgnoreCase(_device.deviceCode)) {
                        return _device;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public void onReceivePayload(@NonNull BBA050Manager manager, @NonNull BBA050.Command command, @NonNull BBA050.Payload payload) {
        // Payloads arrive off the main thread, so each one is posted to the main looper. This
        // keeps field writes such as babyIconFrameCount and mDeviceState, and all view updates, on one
        // thread and in arrival order.
        new Handler(Looper.getMainLooper()).post(() -> {
            Log.w("on_receive_payload", command.name());

            // Keeps the counter bounded. For example, after 31 ticks the next payload resets it to
            // 0, and the next tick makes it 1.
            if(babyIconFrameCount > 30) {
                babyIconFrameCount = 0;
            }

            // A full snapshot refreshes every panel, then redraws the Bluetooth indicator from the
            // current manager state.
            if (payload instanceof BBA050.Payload.PumpingDataResponse) {
                BBA050.Payload.PumpingDataResponse data = (BBA050.Payload.PumpingDataResponse) payload;
                batterySetting(data.battery);
                levelSetting(data.core.level);
                modeSetting(data.core);
                timeSetting(data.duration);
                updateBleState();
            }

            // The branches below are not exclusive; this one keys on the command, so it can fire
            // together with any payload type. recordDataSetting runs first because it reads
            // mDeviceState and mDuration, which the resets after it would null.
            if (command == BBA050.Command.PUMPING_END) {
                recordDataSetting(true, true, false);
                modeSetting(null);
                clearDeviceStateUI();
            }

            if (payload instanceof BBA050.Payload.ButtonDataResponse) {
                BBA050.Payload.ButtonDataResponse data = (BBA050.Payload.ButtonDataResponse) payload;
                BBA050.CoreState core = data.core;
                // Power off reported with a button payload ends the session the same way as
                // PUMPING_END: the record popup opens, then the panel is cleared. In any other
                // power state only the level and mode are redrawn.
                if (core.power == BBA050.PowerMode.OFF) {
                    recordDataSetting(true, true, false);
                    runOnUiThread(() -> {
                        clearDeviceStateUI();
                    });
                } else {
                    levelSetting(core.level);
                    modeSetting(data.core);
                }
            }

            if (payload instanceof BBA050.Payload.TransferMode) {
                BBA050.Payload.TransferMode data = (BBA050.Payload.TransferMode) payload;
                BBA050.CoreState core = data.core;
                // In the off case the record is taken first. The last level and mode are then
                // drawn, and the clear in the same runnable blanks them again.
                if (core.power == BBA050.PowerMode.OFF) {
                    recordDataSetting(true, true, false);
                    runOnUiThread(() -> {
                        levelSetting(data.core.level);
                        modeSetting(data.core);
                        clearDeviceStateUI();
                    });
                } else {
                    levelSetting(core.level);
                    modeSetting(data.core);
                }
            }

            if (payload instanceof BBA050.Payload.TransferBattery) {
                BBA050.Payload.TransferBattery data = (BBA050.Payload.TransferBattery) payload;
                batterySetting(data.battery);
            }

            if (payload instanceof BBA050.Payload.TransferTime) {
                BBA050.Payload.TransferTime data = (BBA050.Payload.TransferTime) payload;
                // Each time tick flips the baby frame: a count of 1 shows play, 2 shows stop, so
                // the icon animates at the tick rate.
                babyIconFrameCount++;
                runOnUiThread(() -> {
                    babyIcon.setImageResource(babyIconFrameCount % 2 == 0 ? R.drawable.img_baby_stop : R.drawable.img_baby_play);
                });
                timeSetting(data.duration);
            }
        });
    }

    /**
     * Builds the record bundle from the last core state, the last duration and the matched device
     * id. isUI also blanks the panels, connect is stored under the "connect" key, and
     * openRecordScreen picks the full record screen over the popup.
     */
    private void recordDataSetting(boolean isUI, boolean connect, boolean openRecordScreen) {
        BBA050.CoreState state = mDeviceState;
        String deviceId = null;
        DeviceResponse deviceResponse = getConnectedDevice();
        if (deviceResponse != null) {
            deviceId = deviceResponse.id;
        }
        PumpingRecordResponse.DeviceModeType modeType = null;
        if (state != null) {
            BBA050.DeviceMode mode = state.mode;
            BBA050.PatternMode patternMode = state.pattern;
            Byte stimulation = state.level;
            // Pumping with any pattern other than NONE maps through fromDeviceValue. Stimulating
            // at level 1 maps to weak and level 2 to strong; any other level, or any other mode,
            // leaves the type null.
            if (mode == BBA050.DeviceMode.PUMPING && patternMode != null && patternMode != BBA050.PatternMode.NONE) {
                modeType = PumpingRecordResponse.DeviceModeType.fromDeviceValue(patternMode);
            } else if (mode == BBA050.DeviceMode.STIMULATING && stimulation != null) {
                if (stimulation == 1) {
                    modeType = PumpingRecordResponse.DeviceModeType.STIMULATION_WEAK;
                } else if (stimulation == 2) {
                    modeType = PumpingRecordResponse.DeviceModeType.STIMULATION_STRONG;
                }
            }
        }


        // Only pumping records a level. For example, pumping at level 4 gives 4, while stimulating
        // gives null even when a level is set.
        Integer pumpingLevel = null;
        if (state != null && state.mode == BBA050.DeviceMode.PUMPING) {
            Byte level = state.level;
            if (level != null) {
                pumpingLevel = (int) level;
            }
        }

        // mDuration is the last value given to timeSetting, in seconds, and is null after the
        // panel has been reset.
        bundle = RecordActivity.setArguments(null, deviceId, modeType, mDuration, pumpingLevel);
        bundle.putBoolean("connect", connect);

        // The resets run after the bundle is built. timeSetting(null) and modeSetting(null) null
        // mDuration and mDeviceState, so a second call with no new payload would record nulls.
        if (isUI) {
            levelSetting(null);
            timeSetting(null);
            modeSetting(null);
            batterySetting(null);
        }

        if (openRecordScreen) {
            moveActivity(RecordActivity.class, bundle);
        } else {
            moveActivity(RecordPopupActivty.class, bundle);
        }
    }

    private void setDeviceCodeString(@Nullable String string) {
        // The device-code view is looked up on each call and null-checked, so the layout may lack
        // it.
        TextView txtCode = findViewById(R.id.txt_device_code);
        if (txtCode != null) {
            txtCode.setText(string);
        }
    }

    /**
     * The only place the manager changes; passing the current manager does nothing. The old
     * manager loses both listeners and is removed from the shared searcher, so checkBLEState
     * cannot hand it back. The new one gets both listeners and a prepare callback that asks for a
     * data snapshot 500 ms after it is ready. The Bluetooth indicator and device-code text then
     * follow the new value.
     */
    private void setManager(BBA050Manager manager) {
        if (mManager != manager) {
            if (mManager != null) {
                mManager.removeConnectionListener(this);
                mManager.removePayloadListener(this);
                PigeonApp.getInstance(this).getDeviceSearcher().removeManager(mManager);
            }
            if (manager != null) {
                manager.addConnectionListener(this);
                manager.addPayloadListener(this);
                manager.enqueueOnPrepareListener(_manager -> new Handler(Looper.getMainLooper()).postDelayed(() -> _manager.sendDataRequest(null), 500));
            }
            mManager = manager;
            setBleStateImage(manager != null ? BLEState.CONNECTED : BLEState.DISABLED);
            setDeviceCodeString(manager != null ? manager.getDeviceCodeHexString() : null);
        }
    }

    public void levelSetting(@Nullable Byte level) {
        // Fills the first n of the six bars pink. For example, level 3 gives bars 1 to 3 pink and
        // 4 to 6 gray; null or -1 leaves all gray, and any value above 6 fills all six.
        runOnUiThread(() -> {
            ImageView[] views = new ImageView[]{ivSignal1, ivSignal2, ivSignal3, ivSignal4, ivSignal5, ivSignal6};
            int _value = _invalid(level) ? 0 : level;
            for(int i=0; i<views.length; i++) {
                views[i].setImageResource(_value > i ? R.drawable.bar_home_pink : R.drawable.bar_home_gray);
            }
        });
    }

    private void batterySetting(@Nullable BBA050.BatteryState state) {
        // Maps the battery state to an icon. Null, and any state without a case below, shows
        // img_battery0.
        runOnUiThread(() -> {
            int resId = R.drawable.img_battery0;
            if (state != null) {
                switch (state) {
                    case L4:
                        resId = R.drawable.img_battery3;
                        break;
                    case L3:
                        resId = R.drawable.img_battery2;
                        break;
                    case L2:
                        resId = R.drawable.img_battery1;
                        break;
                    case LOW:
                        resId = R.drawable.img_plug;
                        break;
                    case ADAPTER:
                        resId = R.drawable.ic_plug_horizontal_black;
                        break;
                    case FULL:
                        resId = R.drawable.img_battery4;
                        break;
                }
            }

            ivBattery.setImageResource(resId);
        });
    }

    /**
     * Stores the state right away on the calling thread but draws on the UI thread. Every call
     * first resets the buttons and lamps to their off look. If mode, power or pattern is null or
     * -1, it stops there, which is how modeSetting(null) blanks the panel.
     */
    private void modeSetting(@Nullable BBA050.CoreState state) {

        mDeviceState = state;
        runOnUiThread(() -> {
            BBA050.DeviceMode deviceMode = state != null ? state.mode : null;
            BBA050.PowerMode powerMode = state != null ? state.power : null;
            BBA050.PatternMode patternMode = state != null ? state.pattern : null;
            Byte level = state != null ? state.level : null;
            int levelValue = _invalid(level) ? 0 : level;
            btnPower.setImageResource(R.drawable.btn_main_on_selector);
            imgPower.setBackgroundResource(R.drawable.img_lamp);

            btnMassage.setSelected(false);
            btnMilking.setSelected(false);
            btnUp.setSelected(false);
            btnDown.setSelected(false);
            btnPower.setSelected(false);

            imgMainMode11.setImageResource(R.drawable.img_lamp);
            imgMainMode12.setImageResource(R.drawable.img_lamp);
            imgMainMode21.setImageResource(R.drawable.img_lamp);
            imgMainMode22.setImageResource(R.drawable.img_lamp);
            imgMainMode23.setImageResource(R.drawable.img_lamp);

            if (_invalid(deviceMode) || _invalid(powerMode) || _invalid(patternMode)) {
                return;
            }

            switch (deviceMode) {
                case PUMPING:
                    btnMilking.setSelected(true);
                    // Any pumping pattern other than NATURAL or CUSTOM, NONE included, lights the
                    // simple lamp.
                    if (patternMode == BBA050.PatternMode.NATURAL) {
                        settingMode(imgMainMode22, 1);
                        txtMode.setVisibility(View.VISIBLE);
                        txtMode.setText(getString(R.string.expression_step_natural));
                    } else if (patternMode == BBA050.PatternMode.CUSTOM) {
                        settingMode(imgMainMode21, 1);
                        txtMode.setVisibility(View.VISIBLE);
                        txtMode.setText(getString(R.string.expression_step_custom));
                    } else {
                        settingMode(imgMainMode23, 1);
                        txtMode.setVisibility(View.VISIBLE);
                        txtMode.setText(getString(R.string.expression_step_simple));
                    }
                    break;
                case STIMULATING:
                    btnMassage.setSelected(true);
                    // Levels other than 1 or 2 leave every stimulation lamp off. The level bars
                    // are blanked because they show pumping strength only.
                    if (levelValue == 1) {
                        settingMode(imgMainMode12, 1);
                        txtMode.setVisibility(View.VISIBLE);
                        txtMode.setText(getString(R.string.stimulation_step_weakly));
                    } else if (levelValue == 2) {
                        settingMode(imgMainMode11, 1);
                        txtMode.setVisibility(View.VISIBLE);
                        txtMode.setText(getString(R.string.stimulation_step_storongly));
                    }
                    levelSetting(null);
                    break;
                default:
                    break;
            }

            switch (powerMode) {
                case RUN:
                    // Selected while running, so the next tap pauses.
                    btnPower.setSelected(true);
                    btnPower.setImageResource(R.drawable.btn_home_stop);
                    imgPower.setBackgroundResource(R.drawable.img_lamp_on);
                    break;
                // The blinking drawable is started as an animation so the lamp flashes while
                // paused.
                case PAUSE:
                    btnPower.setImageResource(R.drawable.btn_home_play);
                    imgPower.setBackgroundResource(R.drawable.img_lamp_blinking);
                    // This cast relies on img_lamp_blinking, set just above, being an
                    // AnimationDrawable.
                    AnimationDrawable refreshAnim = (AnimationDrawable) imgPower.getBackground();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshAnim.start();
                        }
                    });
                    break;
                case ON:
                    imgPower.setBackgroundResource(R.drawable.img_lamp_on);
                    break;
                case OFF:
                    imgPower.setSelected(false);
                    break;
            }
        });
    }

    /**
     * Last duration in seconds given to timeSetting; recordDataSetting reads it.
     */
    private Integer mDuration = null;
    /**
     * Splits seconds into minutes and seconds, each zero-padded to two digits: 125 gives "02" and
     * "05". Minutes are not capped, so 6000 gives "100". Null or a negative value shows "00" and
     * "00".
     */
    private void timeSetting(Integer duration) {

        this.mDuration = duration;
        runOnUiThread(() -> {
            if (duration != null && duration >= 0) {
                int _min = duration / 60;
                int _sec = duration % 60;

                String strMin = String.format("%02d", _min);
                String strSec = String.format("%02d", _sec);

                txtTimer.setText(String.format(getString(R.string.bottleCount), strMin, strSec));
            } else {
                txtTimer.setText(String.format(getString(R.string.bottleCount), "00", "00"));
            }
        });
    }

    /**
     * Taps only send button values while the manager is alive. The screen is redrawn when the
     * device answers with payloads, not locally, apart from the baby icon.
     */
    private void listener() {
        /*
           START
           STOP
         */
        btnPower.setOnClickListener(view -> ifConnected(manager -> {
            babyIcon.setImageResource(R.drawable.img_baby_stop);
            // The selected flag comes from the last RUN report drawn by modeSetting, so a running
            // device gets PAUSE and any other state gets POWER_ON.
            if (btnPower.isSelected()) {
                manager.sendButtonRequest(BBA050.ButtonValue.PAUSE, null);
            } else {
                manager.sendButtonRequest(BBA050.ButtonValue.POWER_ON, null);
            }
        }));

        /*
            MASSAGE
         */
        btnMassage.setOnClickListener(view -> ifConnected(manager -> {
            manager.sendButtonRequest(BBA050.ButtonValue.PREPARE, null);
        }));


        /*
            EXPRESSION
         */
        btnMilking.setOnClickListener(view -> ifConnected(manager -> {
            manager.sendButtonRequest(BBA050.ButtonValue.PUMPING_MODE, null);
        }));

        /*
            UP
         */
        btnUp.setOnClickListener(view -> ifConnected(manager -> {
            manager.sendButtonRequest(BBA050.ButtonValue.UP, null);
        }));

        /*
            DOWN
         */
        btnDown.setOnClickListener(view -> ifConnected(manager -> {
            manager.sendButtonRequest(BBA050.ButtonValue.DOWN, null);
        }));


        // Opens the full record screen with the current values and connect set to false, without
        // blanking the panels.
        btnRecord.setOnClickListener(view -> {
            recordDataSetting(false, false, true);
        });

        // A view holds only one long-click listener, so this one replaces the one set in init.
        // The long press is consumed, so no click (POWER_ON) follows the end request.
        btnPower.setOnLongClickListener(view -> {
            ifConnected(manager -> manager.sendEndRequest(null));
            return true;
        });
    }

    /**
     * Blanks the whole device panel. The level, battery and mode resets are posted to the UI
     * thread, and the remaining view changes run directly. The timer is set to empty text here,
     * unlike the "00" and "00" that timeSetting(null) shows.
     */
    private void clearDeviceStateUI() {

        levelSetting(null);
        batterySetting(null);
        modeSetting(null);
        imgPower.setBackgroundResource(R.drawable.img_lamp);

        txtMode.setVisibility(View.GONE);
        txtMode.setText("");
        txtTimer.setText("");

        btnMassage.setSelected(false);
        btnMilking.setSelected(false);
        btnDown.setSelected(false);
        btnUp.setSelected(false);

        btnUp.setSelected(false);
        btnDown.setSelected(false);
        btnPower.setSelected(false);
        btnPower.setBackgroundResource(R.drawable.btn_home_power_selector);
    }

    /**
     * Turns all five mode lamps off, then lights the given one. A steps value of 3 leaves them all
     * off; the callers shown pass 1.
     */
    private void settingMode(ImageView lamp, int steps) {
        imgMainMode11.setImageResource(R.drawable.img_lamp);
        imgMainMode12.setImageResource(R.drawable.img_lamp);
        imgMainMode21.setImageResource(R.drawable.img_lamp);
        imgMainMode22.setImageResource(R.drawable.img_lamp);
        imgMainMode23.setImageResource(R.drawable.img_lamp);

        if (steps != 3) {
            lamp.setImageResource(R.drawable.img_lamp_on);
        }
    }

    /**
     * Runs a scan of 10000, the first argument of scan, while location services are on. Each
     * advertisement from a BBA050 whose code is registered stops the scan. If there is no manager
     * yet, one is adopted 500 ms later through searcher.getManager. The delayed step checks the
     * lifecycle and mManager again, so several matching advertisements still set the manager once.
     */
    private void startSearching() {
        if (!isFinishing() && !isDestroyed()) {
            if (BLEDeviceSearcher.isLocationServiceEnabled(this)) {
                BLEDeviceSearcher searcher = PigeonApp.getInstance(this).getDeviceSearcher();
                if (mSearchHandler == null) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    mSearchHandler = searcher.scan(10000, (device, advertisement, control) -> {
                        if (BBA050Manager.isBBA050(device)) {
                            Log.i("PIGEON_BLE", "address : " + device.getAddress());
                            byte[] codeBytes = BBA050Manager.getDeviceCode(device, advertisement);
                            if (codeBytes != null) {
                                String code = PigeonPacket.hexString(codeBytes);
                                Log.i("PIGEON_BLE", "code : " + code);
                                if (hasDeviceCode(code)) {
                                    if (mManager == null) {
                                        handler.postDelayed(() -> {
                                            if (!isFinishing() && !isDestroyed() && mManager == null) {
                                                setManager(searcher.getManager(BBA050Manager.class, device, t -> BBA050Manager.fromDevice(PumpingActivity.this, t, advertisement)));
                                            }
                                        }, 500);
                                    }
                                    control.stopSearch();
                                }
                            }
                        }
                    });
                    // A null handler means the scan did not start; if Bluetooth is off, the alert
                    // finishes the activity.
                    if (mSearchHandler != null) {
                        // Clearing the handler allows the next scan. The indicator ends as
                        // CONNECTED or DISABLED depending on whether a manager was adopted.
                        mSearchHandler.setOnFinishSearch(() -> {
                            mSearchHandler = null;
                            setBleStateImage(mManager != null ? BLEState.CONNECTED : BLEState.DISABLED);
                        });
                    } else if (!searcher.isEnabled()) {
                        showAlert(null, getString(R.string.bluetooth_not_enabled), this::finish);
                    }
                }
            } else {
                showAlert(null, getString(R.string.location_service_disabled), this::finish);
            }
            // Runs even when location is off, leaving the indicator DISABLED in that case.
            setBleStateImage(mSearchHandler != null ? BLEState.SEARCHING : BLEState.DISABLED);
        }
    }

    /**
     * SEARCHING shows the blinking icon, and a tap stops the scan. Any other non-DISABLED state
     * shows connected when the manager is alive and connecting otherwise, with a tap that does
     * nothing. DISABLED or null shows the off icon, and a tap re-runs checkBLEState. The tap
     * listener is replaced on each call so it always matches the drawn state.
     */
    private void updateBleState() {
        runOnUiThread(() -> {
            if (mBleState != null && mBleState != BLEState.DISABLED) {
                if (mBleState == BLEState.SEARCHING) {
                    imgBle.setBackgroundResource(R.drawable.img_bluetooth_blinking);
                    AnimationDrawable bleAnim = (AnimationDrawable) imgBle.getBackground();
                    runOnUiThread(() -> bleAnim.start());
                    txtBle.setText(R.string.ble_action_scanning);
                    btnBle.setOnClickListener(v -> {
                        if (mSearchHandler != null) {
                            mSearchHandler.stopSearch();
                        }
                    });
                } else {
                    if (mManager != null && mManager.isAlive()) {
                        imgBle.setBackgroundResource(R.drawable.img_bluetooth_connected);
                        txtBle.setText(R.string.ble_action_connected);
                        btnBle.setOnClickListener(v -> {
                        });
                    } else {
                        imgBle.setBackgroundResource(R.drawable.img_bluetooth_active);
                        txtBle.setText(R.string.ble_action_connecting);
                        btnBle.setOnClickListener(v -> {
                        });
                    }
                }
            } else {
                imgBle.setBackgroundResource(R.drawable.img_bluetooth_off);
                txtBle.setText(R.string.ble_action_connect);
                btnBle.setOnClickListener(v -> checkBLEState());
            }
        });
    }

    @Override
    public void didConnectionStateChange(@NonNull BLEDeviceManager manager, boolean isConnected, boolean firstCalled) {
        runOnUiThread(() -> {
            // Only a drop reported after the first callback acts. The manager is cleared, which
            // also removes it from the shared searcher, and a new scan starts.
            if (!isConnected && !firstCalled) {
                setManager(null);
                if (!isFinishing() && !isDestroyed()) {
                    startSearching();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reconnects on return only once the device list is loaded; the first connection comes
        // from the callback in onCreate.
        if (mDevices != null) {
            initBluetooth();
        }

        topCenterTitleString(R.string.pumping);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // When finishing, setManager(null) detaches the manager and removes it from the searcher.
        // Otherwise, such as during a recreation, only the listeners are removed, so the manager
        // stays in the searcher for checkBLEState to pick up again through firstManager.
        if (isFinishing()) {
            setManager(null);
        } else {
            if (mManager != null) {
                mManager.removePayloadListener(this);
                mManager.removeConnectionListener(this);
            }
        }
    }
}
