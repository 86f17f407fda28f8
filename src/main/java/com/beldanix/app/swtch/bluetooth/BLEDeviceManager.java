/*
 * Manages one GATT connection to a single BLE device, opened in the constructor with auto-connect
 * enabled. Each GATT callback is passed to an empty protected hook for subclasses to override.
 * Connection changes update a cached flag, notify registered listeners, and either start service
 * discovery or clear the service list. The listener list also serves as the lock for the
 * connection and service state. invalidate drops all listeners and closes the GATT handle once,
 * after which the manager cannot be used again.
 */
package com.beldanix.app.swtch.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * BLEデバイスを操作し、接続状態を管理するクラス。<br/>
 * Class handling connection state with BLE devices.
 */
public class BLEDeviceManager {
    /**
     * System Bluetooth manager, used only by isConnected to ask the platform for the live GATT
     * connection state.
     */
    private final BluetoothManager mManager;
    @NonNull
    private final Context mContext;
    @NonNull
    private final BluetoothDevice mDevice;
    /**
     * Registered listeners; this list is also the monitor that guards mIsConnected, mIsConfigured
     * and mServices.
     */
    private final List<ConnectionStateListener> mListeners = new ArrayList<>();
    private final BluetoothGatt mGatt;
    /**
     * Stays false until the first connection callback, so that first callback notifies listeners
     * even when the state did not change.
     */
    private boolean mIsConfigured = false;
    /**
     * Last state reported through onConnectionStateChange; isConnected does not read it and asks
     * the system instead.
     */
    private boolean mIsConnected = false;
    /**
     * Services from the latest discovery, or null while disconnected or before discovery finishes.
     */
    private List<BluetoothGattService> mServices = null;
    private boolean mIsDisposed = false;

    public BLEDeviceManager(@NonNull Context context, @NonNull BluetoothDevice device) {
        mManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mContext = context.getApplicationContext();
        mDevice = device;

        Log.i("PIGEON_BLE", "creating BLE Device Manager instance");
        // Auto-connect true makes the stack connect whenever the device becomes available, and the
        // returned handle is kept for the manager's whole life.
        mGatt = mDevice.connectGatt(mContext, true, new BluetoothGattCallback() {
            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                super.onCharacteristicChanged(gatt, characteristic);
                didCharacteristicChange(characteristic);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicRead(gatt, characteristic, status);
                didReadCharacteristic(characteristic, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicWrite(gatt, characteristic, status);
                didWriteCharacteristic(characteristic, status);
            }

            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                super.onConnectionStateChange(gatt, status, newState);
                Log.i("PIGEON_BLE", String.format("connection state: %d, status %d", newState, status));
                synchronized (mListeners) {
                    boolean old = mIsConnected;
                    mIsConnected = _connected(newState);
                    onConnectionStateChanged(mIsConnected);
                    // Example: the first callback reports disconnected, so old and new are both
                    // false but mIsConfigured is false and listeners are still told; an identical
                    // later callback notifies no one.
                    if (old != mIsConnected || !mIsConfigured) {
                        //first call or value changed
                        mIsConfigured = true;
                        // Iterates over a copy so a listener can add or remove listeners during
                        // the callback without breaking the loop.
                        for (final ConnectionStateListener listener : new ArrayList<>(mListeners)) {
                            listener.didConnectionStateChange(BLEDeviceManager.this, mIsConnected, false);
                        }
                    }
                    if (mIsConnected) {
                        Log.i("PIGEON_BLE", "start descovering services");
                        // Service discovery runs on every transition to connected; its result
                        // arrives in onServicesDiscovered, which stores the list and calls
                        // onServicesChanged.
                        mGatt.discoverServices();
                    } else {
                        // On disconnect the stale service list is dropped and subclasses are told
                        // with null.
                        mServices = null;
                        onServicesChanged(null);
                    }
                }
            }

            @Override
            public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                super.onDescriptorRead(gatt, descriptor, status);
                didReadDescriptor(descriptor, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                super.onDescriptorWrite(gatt, descriptor, status);
                didWriteDescriptor(descriptor, status);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                super.onServicesDiscovered(gatt, status);
                synchronized (mListeners) {
                    // Wraps the platform list in a read-only view so callers cannot modify the
                    // stored services.
                    mServices = Collections.unmodifiableList(gatt.getServices());
                    onServicesChanged(mServices);
                }
            }
        });
    }

    /**
     * Listeners are cleared every time, but the mIsDisposed check means the GATT handle is closed
     * only on the first call.
     */
    private void _invalidate() {
        synchronized (mListeners) {
            mListeners.clear();
        }
        if (!mIsDisposed) {
            mIsDisposed = true;
            mGatt.close();
        }
    }

    /**
     * A listener that is already registered is not added a second time, but it is still called
     * again with the current cached state and firstCalled set to true.
     */
    public final void addConnectionListener(@NonNull ConnectionStateListener listener) {
        synchronized (mListeners) {
            if (!mListeners.contains(listener))
                //既に追加済みの場合は追加しない
                mListeners.add(listener);

            listener.didConnectionStateChange(BLEDeviceManager.this, mIsConnected, true);
        }
    }

    public void connect() {
        mGatt.connect();
    }

    public void disconnect() {
        mGatt.disconnect();
    }

    /**
     * @return BLEデバイス。<br/>
     * BLE device.
     */
    @NonNull
    BluetoothDevice getDevice() {
        return mDevice;
    }

    protected BluetoothGatt getGatt() {
        return mGatt;
    }

    public void invalidate() {
        _invalidate();
    }

    /**
     * @return 接続済みの場合、true
     */
    public boolean isConnected() {
        // Queries the system's GATT connection state for this device instead of returning the
        // cached mIsConnected value.
        synchronized (mListeners) {
            return _connected(mManager.getConnectionState(mDevice, BluetoothProfile.GATT));
        }
    }

    public boolean isInvalidated() {
        return mIsDisposed;
    }

    public final void removeConnectionListener(@NonNull ConnectionStateListener listener) {
        synchronized (mListeners) {
            mListeners.remove(listener);
        }
    }

    private static boolean _connected(int state) {
        return state == BluetoothProfile.STATE_CONNECTED;
    }

    /**
     * The did and on methods below are empty hooks called from the GATT callback; subclasses
     * override them to handle data and state.
     */
    protected void didCharacteristicChange(@NonNull BluetoothGattCharacteristic characteristic) {
    }

    protected void didReadCharacteristic(@NonNull BluetoothGattCharacteristic characteristic, int status) {
    }

    protected void didReadDescriptor(@NonNull BluetoothGattDescriptor descriptor, int status) {
    }

    protected void didWriteCharacteristic(@NonNull BluetoothGattCharacteristic characteristic, int status) {
    }

    protected void didWriteDescriptor(@NonNull BluetoothGattDescriptor descriptor, int status) {
    }

    protected void onConnectionStateChanged(boolean connected) {
    }

    protected void onServicesChanged(@Nullable List<BluetoothGattService> services) {
    }

    /**
     * firstCalled is true only for the immediate call made by addConnectionListener and false for
     * calls caused by GATT state changes.
     */
    public interface ConnectionStateListener {
        void didConnectionStateChange(@NonNull BLEDeviceManager manager, boolean isConnected, boolean firstCalled);
    }
}
