/*
 * Lists the pumping patterns stored on the server for the registered pump that is connected over
 * Bluetooth, and lets the user send one of them to that pump. On each resume it finds a live
 * BBA050Manager that is not in factory state, matches it to a server device by code, loads that
 * device's patterns into patternList and marks the one flagged as selected. Tapping a row checks
 * that a device was matched and one is alive, then asks for confirmation. It then fetches the
 * pattern's details, writes them to the pump through a promise chain and shows the outcome on the
 * main thread. selectedPattern and patternList are shared by the network callbacks and the
 * adapter, which is refreshed after each change.
 */
package com.beldanix.app.swtch.activity.my_setting;

import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.Utils;
import com.beldanix.app.swtch.R;
import com.beldanix.app.swtch.activity.main.BaseActivity;
import com.beldanix.app.swtch.bluetooth.devices.BBA050;
import com.beldanix.app.swtch.bluetooth.devices.BBA050Manager;
import com.beldanix.app.swtch.common.PigeonApp;
import com.beldanix.app.swtch.common.dialog.CommonDialog;
import com.beldanix.app.swtch.data.net.APIManager;
import com.beldanix.app.swtch.data.net.HttpServiceGenerator;
import com.beldanix.app.swtch.data.net.model.BaseResponse;
import com.beldanix.app.swtch.data.net.model.DeviceRequest;
import com.beldanix.app.swtch.data.net.model.DeviceResponse;
import com.beldanix.app.swtch.data.net.model.PumpingPatternResponse;
import com.beldanix.app.swtch.utils.SharedPrefUtil;
import com.beldanix.app.swtch.widget.GImageView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import org.jdeferred.Deferred;
import org.jdeferred.DonePipe;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;
import org.json.JSONObject;

public class MySettingActivity extends BaseActivity {
    private static final String TAG = MySettingActivity.class.getSimpleName();
    private RecyclerView recyclerView = null;
    private RecyclerView.LayoutManager layoutManager = null;
    private ArrayList<JSONObject> imgList = new ArrayList<>();
    private TextView txtCycle = null;
    private ListAdapter adapter = null;
    private IntentFilter mIntentFilter = null;
    private ArrayList<PumpingPatternResponse> patternList = new ArrayList<>();

    /**
     * The adapter compares this by reference, so it highlights a row only when it is the same
     * object held in patternList; reloading patterns replaces it with an element of the new list.
     */
    private PumpingPatternResponse selectedPattern = null;

    /**
     * Server record matched to the connected pump; it stays null until fetchCurrentDevice finds a
     * match, and checkDeviceAndApply refuses to go on while it is null.
     */
    private DeviceResponse currentDevice = null;
    private BBA050Manager currentManager = null;

    /**
     * A null pattern does nothing and cancelling only dismisses the dialog. On OK it requests the
     * pattern's details for currentDevice and pipes them into transferCustomPattern. The whole
     * chained promise goes to showProgressDialog together with the progress message.
     */
    private void applyCheckPopup(@Nullable final PumpingPatternResponse pattern) {
        if (pattern == null) {
            return;
        }

        final String message = getString(R.string.pattern_content);
        final CommonDialog dialog = new CommonDialog(getContext());
        dialog.setOnOkClickListener(() -> {
            showProgressDialog(
                    APIManager.<BaseResponse<PumpingPatternResponse.Get>>promise(callback -> {
                        new APIManager(getContext())
                                .getDevicePatternInfo(currentDevice.id, pattern.id, callback);
                    }).then((DonePipe<BaseResponse<PumpingPatternResponse.Get>, Boolean, Object, Object>) response -> {
                        // The selection changes as soon as the details arrive, before the transfer
                        // runs, so the row stays highlighted even if the transfer later reports
                        // false.
                        selectedPattern = pattern;
                        adapter.notifyDataSetChanged();
                        // Returning the transfer promise from the pipe makes the chained promise
                        // settle only when the pump transfer resolves, not when the HTTP call
                        // returns.
                        return transferCustomPattern(pattern, response.data);
                    }),
                    getString(R.string.pattern_transfer_progress)
            );
            // The confirm dialog closes right after the request starts; the request itself does
            // not depend on the dialog.
            dialog.dismiss();
        });

        dialog.setOnEscClickListener(dialog::dismiss);
        dialog.showDialog(null, message, getString(R.string.popup_btn_esc), getString(R.string.popup_btn_ok));
    }

    /**
     * The user is told only through showAlert with the connection check title and text.
     */
    private void bleConnCheckPopup() {
        final CommonDialog dialog = new CommonDialog(this);
        dialog.setOnOkClickListener(dialog::dismiss);
        showAlert(getString(R.string.conntion_check_title), getString(R.string.conntion_check_content));
    }

    /**
     * Only a manager that is alive and not in factory state counts. With none, an alert finishes
     * the activity when closed. Otherwise the server device list is fetched, matched by code, and
     * that device's patterns are loaded; an unmatched code also ends in an alert that finishes the
     * activity.
     */
    private void fetchCurrentDevice() {

        BBA050Manager connectedDevice = PigeonApp.getInstance(this)
                .getDeviceSearcher()
                .firstManager(BBA050Manager.class,
                        deviceManager -> deviceManager.isAlive() && !deviceManager.isFactoryState()
                );
        if (connectedDevice != null) {
            APIManager api = new APIManager(this);
            api.getDevices(new APIManager.ApiCallback<BaseResponse<DeviceResponse.List>>() {
                @Override
                public void onError(String code, String message) {
                }

                @Override
                public void onSucceed(BaseResponse<DeviceResponse.List> response) {
                    DeviceResponse matchedDevice = null;

                    String deviceCode = connectedDevice.getDeviceCodeHexString();
                    List<DeviceResponse> devices = response.data.devices;
                    // A null or empty device list, or a null device code, leaves matchedDevice
                    // null and leads to the not-registered alert below.
                    if (devices != null && devices.size() > 0 && deviceCode != null) {
                        for (DeviceResponse item : devices) {
                            // The first server device whose code equals the connected device's hex
                            // code, in any case, is used.
                            if (item.deviceCode.equalsIgnoreCase(deviceCode)) {
                                matchedDevice = item;
                                break;
                            }
                        }
                    }

                    if (matchedDevice != null) {
                        // Set before the patterns request, so it stays set even if that request
                        // fails.
                        currentDevice = matchedDevice;
                        api.getDevicePatterns(matchedDevice.id, new APIManager.ApiCallback<BaseResponse<PumpingPatternResponse.List>>() {
                            @Override
                            public void onError(String code, String message) {
                                Log.d("ysk-ok", "error code:" + code + "--msg:" + message);
                            }

                            @Override
                            public void onSucceed(BaseResponse<PumpingPatternResponse.List> baseResponse) {
                                List<PumpingPatternResponse> patterns = baseResponse.data.patterns;
                                // Example: patterns A(selected=false), B(true), C(true) give
                                // selectedPattern B, the first flagged one; with none flagged it
                                // is null and no row is highlighted.
                                selectedPattern = patterns != null
                                        ? findFirst(
                                        patterns, item -> item.selected)
                                        : null;
                                // Cleared and refilled in place because the adapter reads
                                // patternList directly; a null pattern list leaves it empty, so
                                // only the header row shows.
                                patternList.clear();
                                if (patterns != null) {
                                    patternList.addAll(patterns);
                                }
                                adapter.notifyDataSetChanged();
                            }
                        });
                    } else {
                        Log.d("ysk-ok", "吸乳器尚未注册-1-code:"+deviceCode);
                        showAlert(null, getString(R.string.device_not_registered), () -> {
                            finish();
                        });
                    }
                }
            });
        } else {
            showAlert(null, getString(R.string.device_not_connected), () -> {
                finish();
            });
        }
    }

    /**
     * Walks the collection in iteration order and returns the first match, or null when nothing
     * matches or the collection is empty.
     */
    @Nullable
    private static <T> T findFirst(@NonNull Collection<T> collection, @NonNull Predicate<T> predicate) {
        for (T item : collection) {
            if (predicate.test(item)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Here any alive manager is enough, with no factory-state check as in fetchCurrentDevice. A
     * missing server match is checked before the Bluetooth link, so an unregistered device gets
     * that alert even when connected.
     */
    private void checkDeviceAndApply(@NonNull PumpingPatternResponse pattern) {
        BBA050Manager connectedDevice = PigeonApp.getInstance(this)
                .getDeviceSearcher()
                .firstManager(BBA050Manager.class, deviceManager -> deviceManager.isAlive());

        if (currentDevice == null) {
            Log.d("ysk-ok", "吸乳器尚未注册-2");
            showAlert(null, getString(R.string.device_not_registered));
        } else if (connectedDevice != null) {
            applyCheckPopup(pattern);
        } else {
            bleConnCheckPopup();
        }
    }

    /**
     * On failure only the failure alert shows. On success it shows the finished alert and gives
     * the manager a clear-queue listener that reads the device state when called. If the mode is
     * not PUMPING or the pattern is not CUSTOM, it presses the pumping-mode button and returns
     * true; if both already match, it requests fresh data and returns false. With no state known
     * it returns false.
     */
    private void showResultAlert(boolean result, BBA050Manager deviceManager, PumpingPatternResponse pattern) {
        if (result) {
            showTransferFinished(pattern);
            deviceManager.setOnClearQueueListener(manager -> {
                BBA050.CoreState coreState = manager.getDeviceState();
                BBA050.DeviceMode deviceMode = coreState != null ? coreState.mode : null;
                BBA050.PatternMode patternMode = coreState != null ? coreState.pattern : null;
                if (deviceMode != null && patternMode != null) {
                    if (deviceMode != BBA050.DeviceMode.PUMPING || patternMode != BBA050.PatternMode.CUSTOM) {
                        // Both follow-up requests go to the main looper with a 150 ms delay rather
                        // than being sent from inside the listener.
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            deviceManager.sendButtonRequest(BBA050.ButtonValue.PUMPING_MODE, null);
                        }, 150);
                        return true;
                    } else {
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            deviceManager.sendDataRequest(null);
                        }, 150);
                        return false;
                    }
                }
                return false;
            });

        } else {
            showTransferFailed();
        }
    }

    private void showTransferFailed() {
        showAlert(null, getString(R.string.pattern_failed));
    }

    /**
     * The alert finishes the activity when closed. Separately, the server record for currentDevice
     * is updated to the new pumpingPatternId, and its outcome is ignored; nothing is sent when
     * currentDevice is null.
     */
    private void showTransferFinished(@NonNull PumpingPatternResponse pattern) {
        showAlert(null, getString(R.string.pattern_transferred), () -> {
            finish();
        });

        if (currentDevice != null) {
            APIManager api = new APIManager(getContext());
            DeviceRequest.Update updateData = new DeviceRequest.Update();
            updateData.pumpingPatternId = pattern.id;
            api.updateDevice(currentDevice.id, updateData, new APIManager.ApiCallback<BaseResponse>() {
                @Override
                public void onSucceed(BaseResponse response) {
                }

                @Override
                public void onError(String code, String message) {
                }
            });
        }
    }

    /**
     * Resolves to true or false and, in the code here, never rejects. With no live device it
     * resolves false at once. Otherwise it refreshes the device state with sendDataRequest first,
     * and only on success sends the pattern with sendCustomPatternAndParams(value, 1, null),
     * passing that result through.
     */
    @NonNull
    private Promise<Boolean, Object, Object> transferCustomPattern(@NonNull PumpingPatternResponse pattern, @NonNull PumpingPatternResponse.Get value) {
        // 1. 返却する Deferred の生成
        Deferred<Boolean, Object, Object> deferred = new DeferredObject<>();
        // 2. 接続中のBLEデバイスの取得
        BBA050Manager connectedDevice = PigeonApp.getInstance(this)
                .getDeviceSearcher()
                .firstManager(BBA050Manager.class, deviceManager -> deviceManager.isAlive());
        if (connectedDevice != null) {
            // 3. デバイスの状態を取得

            // まず現在のデバイス状態を取得してから処理を継続
            connectedDevice.sendDataRequest(null).done(success -> {
                if (success) {
                    // ステータスを取得した後、カスタムパターンを送信
                    connectedDevice.sendCustomPatternAndParams(value, 1, null).done(transferred -> {
                        deferred.resolve(transferred);
                    });
                } else {
                    // ステータス取得に失敗した場合、そのまま失敗を返す
                    deferred.resolve(false);
                }
            });
        } else {
            deferred.resolve(false);
        }
        // The done handler is added before returning, and an already resolved deferred (the
        // no-device path) still runs it, so every outcome reaches showResultAlert.
        return deferred.promise().done(result -> {
            // 4. 結果の表示
            new Handler(Looper.getMainLooper()).post(() -> {
                // connectedDevice can be null here only on the no-device path, where the result is
                // false, so showResultAlert takes the failure branch and never touches the
                // manager.
                showResultAlert(result, connectedDevice, pattern);
            });
        });
    }

    /**
     * Must run after setContentView, as in onCreate, because every findViewById here needs the
     * inflated layout; it sets up a vertical list backed by ListAdapter.
     */
    @Override
    protected void init() {
        super.init();

        topLeftBackTitle("");
        recyclerView = findViewById(R.id.recycler_view);
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new ListAdapter();
        recyclerView.setAdapter(adapter);
        txtCycle = findViewById(R.id.txtBabyCycle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_setting);
        init();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * The device and its patterns are fetched again on every resume, so a pump connected or
     * registered while the screen was away is picked up.
     */
    @Override
    protected void onResume() {
        super.onResume();

        topCenterTitleString(R.string.custom_pattern);
        fetchCurrentDevice();
    }

    /**
     * Position 0 is a header and positions 1 to n map to patternList[position - 1]. Example: 3
     * patterns give getItemCount 4, and position 2 shows patternList.get(1).
     */
    private class ListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Read once when the adapter is built, so a locale change while this adapter lives is not
         * reflected in bound rows.
         */
        String language = Utils.getApp().getResources().getConfiguration().locale.getLanguage();

        @Override
        public int getItemCount() {
            return patternList.size() + 1;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Header holders skip binding; only item rows get pattern data.
            if (!(holder instanceof MessageHolder) && holder instanceof ViewHolder) {
                ViewHolder vh = (ViewHolder) holder;
                PumpingPatternResponse pattern = patternList.get(position - 1);

                /*获取当前系统语言*/
                Log.d("ysk-ok", "lanuange-" + language);
                // A contains check, so any language code holding zh or ja picks that text; every
                // other language falls back to the English title and description.
                if (language.contains("zh")) {
                    vh.txPatternName.setText(pattern.titleCn);
                    vh.txText.setText(pattern.descriptionCn);
                } else if (language.contains("ja")) {
                    vh.txPatternName.setText(pattern.titleJa);
                    vh.txText.setText(pattern.descriptionJa);
                } else {
                    vh.txPatternName.setText(pattern.titleEn);
                    vh.txText.setText(pattern.descriptionEn);
                }

                // Built on each bind with the current timestamp and the stored access token, so
                // each bind yields a new URL string for the thumbnail.
                String url = HttpServiceGenerator.createApiUrl(
                        String.format(
                                "devices/patterns/image?appId=%s&timestamp=%s&accessToken=%s&id=%s",
                                "YOUR_APP_ID",
                                System.currentTimeMillis(),
                                SharedPrefUtil.getAccessToken().getToken(),
                                pattern.id
                        )
                );
                // The URL carries the access token, so only the pattern id goes to the log.
                Log.d("ysk-ok", "image-pattern-" + pattern.id);
                vh.imgThumbnail.setImageURL(url);

                // Colors and the indicator are set in both branches because recycled views keep
                // whatever the previous row left on them.
                if (selectedPattern == pattern) {
                    vh.itemLayout.setBackgroundColor(Color.parseColor("#ff7171"));
                    int whiteColor = Color.parseColor("#ffffff");
                    vh.txPatternName.setTextColor(whiteColor);
                    vh.txText.setTextColor(whiteColor);
                    vh.selectionIndicator.setVisibility(View.VISIBLE);
                } else {
                    vh.itemLayout.setBackgroundColor(Color.parseColor("#ffc9c9"));
                    int grayColor = Color.parseColor("#666666");
                    vh.txPatternName.setTextColor(grayColor);
                    vh.txText.setTextColor(grayColor);
                    vh.selectionIndicator.setVisibility(View.GONE);
                }

                // The listener is set again on each bind so a recycled view acts on the pattern it
                // now shows.
                vh.itemLayout.setOnClickListener(view -> {
                    MySettingActivity.this.checkDeviceAndApply(pattern);
                });

            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            if (viewType == 0) {
                View view = LayoutInflater.from(MySettingActivity.this)
                        .inflate(R.layout.my_setting_header, parent, false);
                holder = new MessageHolder(view);
            } else {
                View view = LayoutInflater.from(MySettingActivity.this)
                        .inflate(R.layout.my_setting_item, parent, false);
                holder = new ViewHolder(view);
            }
            return holder;
        }


        @Override
        public int getItemViewType(int position) {
            // Type 0 appears only at position 0 and matches the header layout chosen in
            // onCreateViewHolder; all other positions use the item layout.
            return position == 0 ? 0 : 1;
        }

        public class MessageHolder extends RecyclerView.ViewHolder {
            public MessageHolder(View root) {
                super(root);
            }
        }

        /**
         * Views are looked up once per inflated item layout and reused on each bind.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            private ViewGroup itemLayout = null;
            private TextView txPatternName = null;
            private TextView txText = null;
            private GImageView imgThumbnail = null;
            private View selectionIndicator = null;

            public ViewHolder(View root) {
                super(root);
                itemLayout = root.findViewById(R.id.item_layout);
                txPatternName = root.findViewById(R.id.tx_pattern_name);
                txText = root.findViewById(R.id.tx_text);
                imgThumbnail = root.findViewById(R.id.img_thumbnail);
                selectionIndicator = root.findViewById(R.id.selection_indicator);
            }
        }
    }

}
