/*
 * Finds BLE devices and keeps a registry of at most one manager per device. A searcher is built
 * only when the system provides a Bluetooth adapter. scan picks the LE scanner API on Android 5.0
 * and later or the older adapter scan below that, wraps each result's raw advertisement bytes in a
 * payload parser, and hands them to the caller. A delayed task on the main thread stops the scan
 * after the requested time. Managers are fetched by device and class, created on demand through a
 * creator, filtered by predicate, and disconnected and invalidated when removed.
 */
package com.beldanix.app.swtch.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * BLEデバイスを探索するクラス。
 */
public class BLEDeviceSearcher {
    /**
     * Device-to-manager registry, also used as the lock for every read and write of it.
     */
    private final Map<BluetoothDevice, BLEDeviceManager> mManagers = new HashMap<>();
    private final BluetoothAdapter mAdapter;

    private BLEDeviceSearcher(@NonNull BluetoothAdapter adapter) {
        mAdapter = adapter;
    }

    @Nullable
    public static BLEDeviceSearcher createFrom(@Nullable Context context) {
        BluetoothManager manager = (context != null) ? (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE) : null;
        BluetoothAdapter adapter = (manager != null) ? manager.getAdapter() : null;

        return (adapter != null) ? new BLEDeviceSearcher(adapter) : null;
    }

    /**
     * True when either the GPS or the network location provider is on; a missing service or a
     * SecurityException both give false.
     */
    public static boolean isLocationServiceEnabled(@NonNull Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            if (manager != null) {
                if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    return true;
                }

                if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    return true;
                }
            }
            return false;
        } catch (SecurityException ignored) {
            return false;
        }
    }

    @Nullable
    public <T extends BLEDeviceManager> T firstManager(@NonNull Class<T> type, @NonNull ManagerPredicate<T> predicate) {
        final List<T> managers = getManagers(type, predicate);
        return managers.isEmpty() ? null : managers.get(0);
    }

    @Nullable
    public <T extends BLEDeviceManager> T getManager(@NonNull Class<T> type, @NonNull BluetoothDevice device, @Nullable ManagerCreator<T> creator) {
        synchronized (mManagers) {
            BLEDeviceManager manager = mManagers.get(device);
            if (type.isInstance(manager)) {
                return (T) manager;
            } else if (manager != null) {
                throw new RuntimeException("別のクラスのマネージャと既に紐づけられています");
            } else {
                //not exists.
                manager = (creator != null) ? creator.create(device) : null;
                if (manager != null) {
                    mManagers.put(device, manager);
                }
                return (T) manager;
            }
        }
    }

    @NonNull
    public <T extends BLEDeviceManager> List<T> getManagers(@NonNull Class<T> type) {
        return getManagers(type, m -> true);
    }

    public boolean isEnabled() {
        return mAdapter.isEnabled();
    }

    /**
     * Disconnects only if the system reports a live connection, invalidates the manager at most
     * once, then unregisters it by its device.
     */
    public <T extends BLEDeviceManager> void removeManager(@NonNull T manager) {
        synchronized (mManagers) {
            if (manager.isConnected()) {
                manager.disconnect();
            }

            if (!manager.isInvalidated()) {
                manager.invalidate();
            }
            mManagers.remove(manager.getDevice());
        }
    }

    @Nullable
    public SearchHandler scan(long millis, @NonNull OnFindDevice callback) {
        BaseHandler result = null;
        if (isEnabled()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                //5.0以上ではこっち
                final ScanHandler handler = new ScanHandler(callback);
                mAdapter.getBluetoothLeScanner().startScan(handler.mCallback);
                result = handler;
            } else {
                //5.0未満
                @SuppressWarnings("deprecation")
                final LeScanHandler handler = new LeScanHandler(callback);
                mAdapter.startLeScan(handler.mCallback);
                result = handler;
            }
        }


        if (result != null) {
            final BaseHandler handler = result;
            final Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.postDelayed(handler::stopSearch, millis);
        }

        return result;
    }

    @NonNull
    public <T extends BLEDeviceManager> List<T> getManagers(@NonNull Class<T> type, @NonNull ManagerPredicate<T> predicate) {
        final List<T> result = new ArrayList<>();
        synchronized (mManagers) {
            for (BluetoothDevice device : mManagers.keySet()) {
                BLEDeviceManager manager = mManagers.get(device);
                //noinspection unchecked
                if ((manager != null)
                        && type.isInstance(manager)
                        && predicate.test((T) manager)) {
                    result.add((T) manager);
                }
            }
        }
        return result;
    }

    public interface ManagerPredicate<T> {
        boolean test(T manager);
    }

    public interface ManagerCreator<T extends BLEDeviceManager> {
        @Nullable
        T create(@NonNull BluetoothDevice device);
    }

    public interface OnFindDevice {
        void onFind(@NonNull BluetoothDevice device, @Nullable PDUPayload payload, @NonNull SearchHandler handler);
    }

    /**
     * Parsed view of one raw advertisement record made of length-type-data structures.
     */
    public interface PDUPayload {
        @Nullable
        byte[] find(@Nullable Byte type, @NonNull OnFind callback);

        @Nullable
        byte[] first(byte type);

        interface OnFind {
            boolean onFind(byte type, byte[] data);
        }
    }

    /**
     * 検索のハンドラ。<br/>
     * 検索自体の停止や、検索停止時の処理を設定する。
     */
    public interface SearchHandler {
        /**
         * 検索停止の処理を設定する。
         */
        void setOnFinishSearch(Runnable finish);

        /**
         * 検索を停止する。
         */
        void stopSearch();
    }

    /**
     * Scanner for API 21 and later, which delivers each result through a ScanCallback.
     */
    @RequiresApi(21)
    private class ScanHandler extends BaseHandler {
        private final ScanCallback mCallback = new ScanCallback() {
            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                super.onBatchScanResults(results);
            }

            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);

                // The handler is the lock, as in stopSearch; this callback object would not be.
                synchronized (ScanHandler.this) {
                    // A failed scan is already stopped by the platform, so this only clears the
                    // flag and runs the finish task once, without calling stopScan.
                    if (mIsScanning) {
                        mIsScanning = false;
                        if (mOnFinishSearch != null) {
                            mOnFinishSearch.run();
                        }
                    }
                }
            }

            /**
             * パケット取得時
             */
            @Override
            public void onScanResult(int type, ScanResult result) {
                super.onScanResult(type, result);

                // Results without a device are skipped; a missing scan record passes a null
                // payload to the caller.
                BluetoothDevice device = result.getDevice();
                ScanRecord record = result.getScanRecord();
                byte[] data = (record != null) ? record.getBytes() : null;
                if (device != null) {
                    mOnFind.onFind(device, (data != null) ? new PDUPayloadImpl(data) : null, ScanHandler.this);
                }
            }
        };

        ScanHandler(OnFindDevice callback) {
            super(callback);
        }

        @Override
        public void stopSearch() {
            // The lock and the mIsScanning check make repeated calls, such as a manual stop
            // followed by the timed one, stop the scan and run the finish task only once.
            synchronized (this) {
                if (mIsScanning) {
                    mIsScanning = false;
                    mAdapter.getBluetoothLeScanner().stopScan(mCallback);
                    if (mOnFinishSearch != null) {
                        mOnFinishSearch.run();
                    }
                }
            }
        }
    }

    @SuppressWarnings("deprecation")
    private class LeScanHandler extends BaseHandler {
        /**
         * Legacy callback that wraps the raw scan record bytes the same way as the newer scanner
         * does.
         */
        private final BluetoothAdapter.LeScanCallback mCallback = (device, rssi, scanRecord) -> {
            mOnFind.onFind(device, (scanRecord != null) ? new PDUPayloadImpl(scanRecord) : null, LeScanHandler.this);
        };

        public LeScanHandler(@NonNull OnFindDevice callback) {
            super(callback);
        }

        @Override
        public void stopSearch() {
            synchronized (this) {
                if (mIsScanning) {
                    mAdapter.stopLeScan(mCallback);
                    mIsScanning = false;
                    if (mOnFinishSearch != null) {
                        mOnFinishSearch.run();
                    }
                }
            }
        }
    }

    private abstract class BaseHandler implements SearchHandler {
        /**
         * Starts true because scan begins scanning immediately after the handler is built.
         */
        boolean mIsScanning = true;

        @NonNull
        final OnFindDevice mOnFind;

        @Nullable
        Runnable mOnFinishSearch;

        BaseHandler(@NonNull OnFindDevice callback) {
            mOnFind = callback;
        }

        @Override
        public void setOnFinishSearch(Runnable finish) {
            synchronized (this) {
                mOnFinishSearch = finish;
            }
        }
    }

    private class PDUPayloadImpl implements PDUPayload {
        @NonNull
        private final byte[] mData;

        private PDUPayloadImpl(@NonNull byte[] data) {
            mData = data;
        }

        @Nullable
        @Override
        public byte[] find(@Nullable Byte type, @NonNull OnFind callback) {
            // Walks structures laid out as one length byte, one type byte and length minus one
            // data bytes. Example: for {2, 1, 6, 0}, i=0 gives len 2, type 1 and data {6}; i then
            // becomes 3, where len 0 ends the walk and returns null.
            final int max = mData.length;
            int i = 0;
            while (i < max) {
                final int len = mData[i] & 0xFF;
                // A zero length marks the end of the meaningful data, so the search stops there
                // with null.
                if (len == 0) {
                    //len == 0 => byte tailed.
                    return null;
                } else if (len > max - i - 1) {
                    //structure runs past the end of the data.
                    return null;
                } else if (len > 1) {
                    // Both the stored type and the requested Byte compare as signed values, so a
                    // requested (byte) 0xFF matches a stored 0xFF.
                    final int typ = mData[i + 1];
                    if (type == null || type == typ) {
                        final byte[] d = Arrays.copyOfRange(mData, i + 2, i + 1 + len);
                        // The callback decides whether the search ends: true returns this data,
                        // false moves on to the next structure.
                        if (callback.onFind((byte) typ, d)) {
                            return d;
                        }
                    }
                }
                // Skips the length byte plus len bytes of type and data to reach the next
                // structure.
                i += 1 + len;
            }
            return null;
        }

        @Nullable
        @Override
        public byte[] first(byte type) {
            // Accepts the first structure whose type matches, with at least one data byte, and
            // returns its data.
            return find(type, (t, d) -> true);
        }
    }
}
