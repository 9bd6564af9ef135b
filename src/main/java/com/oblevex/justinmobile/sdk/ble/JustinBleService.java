/*
 * Android bound service that wraps at most one BluetoothGatt connection. A client binds, gets the
 * service through LocalBinder, and calls initialize before connect. It uses the GATT services once
 * ACTION_GATT_SERVICES_DISCOVERED arrives. Every method only starts an operation; outcomes come
 * back later as broadcasts whose payload, when there is one, is hex text in EXTRA_DATA.
 */
package com.oblevex.justinmobile.sdk.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.oblevex.justinmobile.obscured.ByteUtils;

import java.util.List;
import java.util.UUID;

/**
 * The GATT client of the lock: connects, reads, writes and listens to notifications, and
 * broadcasts each event as a com.oblevex.bluetooth.ACTION_* intent.
 */
public class JustinBleService extends Service {

    /**
     * Every action is this prefix plus a name, so receivers must filter on the full string, e.g.
     * com.oblevex.bluetooth.ACTION_DATA_AVAILABLE.
     */
    private static final String PREFIX = "com.oblevex.bluetooth.";
    /**
     * The payload is a hex string made by ByteUtils.bytesToHex rather than raw bytes, and it is
     * absent when an event carries no data.
     */
    public static final String EXTRA_DATA = PREFIX + "EXTRA_DATA";
    /**
     * This is the standard Client Characteristic Configuration descriptor (0x2902) in the
     * Bluetooth base UUID.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * The same binder is returned on every bind and gives in-process callers this service
     * instance.
     */
    private final IBinder binder = new LocalBinder();
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothGatt bluetoothGatt;

    public class LocalBinder extends Binder {
        public JustinBleService getService() {
            return JustinBleService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Returns false when the device has no BluetoothManager or no adapter; connect then keeps
     * returning false.
     */
    public boolean initialize() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
        return bluetoothAdapter != null;
    }

    /**
     * true means only that a GATT object was created; the actual link is reported later through
     * ACTION_GATT_CONNECTED or ACTION_GATT_DISCONNECTED.
     */
    public boolean connect(String address) {
        if (bluetoothAdapter == null) {
            return false;
        }
        // Any earlier connection is released first, so the service never holds two GATT clients.
        close();
        // autoConnect false asks for a direct connection attempt now instead of waiting for the
        // device to appear.
        bluetoothGatt = bluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, gattCallback);
        return bluetoothGatt != null;
    }

    /**
     * The GATT object is kept after disconnecting; only close releases it, so a client that is
     * done must call both.
     */
    public void disconnect() {
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
        }
    }

    public void close() {
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
            // Clearing the field makes the later reads, writes and queries return false or null
            // instead of using a closed client.
            bluetoothGatt = null;
        }
    }

    /**
     * Returns null with no connection; the list is only filled after service discovery has
     * finished.
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        return bluetoothGatt == null ? null : bluetoothGatt.getServices();
    }

    /**
     * true means the read was queued; the value arrives as an ACTION_DATA_AVAILABLE broadcast.
     */
    public boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        return bluetoothGatt != null && bluetoothGatt.readCharacteristic(characteristic);
    }

    /**
     * The value must already be set on the characteristic; completion comes as
     * ACTION_DATA_WRITE_FINISHED.
     */
    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        return bluetoothGatt != null && bluetoothGatt.writeCharacteristic(characteristic);
    }

    /**
     * Turns notifications on or off here and, through the characteristic's 2902 descriptor, on
     * the lock.
     */
    public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        // Local registration comes first; if it fails, the lock's descriptor is left untouched.
        if (bluetoothGatt == null || !bluetoothGatt.setCharacteristicNotification(characteristic, enabled)) {
            return false;
        }
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        // The descriptor write finishes asynchronously and is reported as
        // ACTION_GATT_WROTE_DESCRIPTOR.
        return bluetoothGatt.writeDescriptor(descriptor);
    }

    /**
     * Every GATT event reaches clients through this method, as a global broadcast sent with
     * sendBroadcast.
     */
    private void broadcast(String action, byte[] data) {
        Intent intent = new Intent(PREFIX + action);
        if (data != null) {
            intent.putExtra(EXTRA_DATA, ByteUtils.bytesToHex(data));
        }
        sendBroadcast(intent);
    }

    /**
     * These callbacks only forward events as broadcasts and keep no state of their own.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcast("ACTION_GATT_CONNECTED", null);
                // Service discovery starts as soon as the link is up, so clients wait for the
                // discovery broadcast rather than calling discoverServices themselves.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                broadcast("ACTION_GATT_DISCONNECTED", null);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery broadcasts nothing, so listeners see no event at all.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcast("ACTION_GATT_SERVICES_DISCOVERED", null);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Failed reads are also silent, and a successful read carries the characteristic's
            // value.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcast("ACTION_DATA_AVAILABLE", characteristic.getValue());
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notifications use the same action as reads, so a receiver cannot tell a pushed value
            // from a value it asked for.
            broadcast("ACTION_DATA_AVAILABLE", characteristic.getValue());
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // This is sent whatever the status is, so it signals only that the write ended, not
            // that it succeeded.
            broadcast("ACTION_DATA_WRITE_FINISHED", null);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            broadcast("ACTION_GATT_WROTE_DESCRIPTOR", null);
        }
    };
}
