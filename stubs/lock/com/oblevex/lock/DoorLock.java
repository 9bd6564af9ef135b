// Stand-in for a door lock, a device that can't be had here. It plays the lock's side over
// Robolectric's Bluetooth shadows (it advertises, serves its GATT service and drives the
// exchange) and as an NFC reader tapping the phone's HCE service. It decides for real: it reads
// tag ID_1, writes an audit to tag ID_11 and closes with 2 when the read gave a value, else 3.
package com.oblevex.lock;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Intent;
import android.location.LocationManager;
import android.nfc.cardemulation.HostApduService;
import android.os.Handler;
import android.os.Looper;

import com.oblevex.justinmobile.sdk.LegacyIdentifiers;
import com.oblevex.justinmobile.sdk.ble.JustinBleService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.UUID;

public class DoorLock {

    private static final UUID SERVICE = UUID.fromString("B6E60001-E2E3-BC82-4C72-929D0D29CA17");
    private static final UUID NOTIFY = UUID.fromString("B6E60002-E2E3-BC82-4C72-929D0D29CA17");
    private static final UUID WRITE = UUID.fromString("B6E60003-E2E3-BC82-4C72-929D0D29CA17");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final byte[] READ_ID_1 = {0x02, 0x01};
    private static final byte[] NFC_AID = {(byte) 0xF0, 0x4A, 0x4D, 0x4C, 0x4B, 0x01, 0x00};

    private final String version;
    private final int lockNumber;
    private BluetoothGatt gatt;
    private BluetoothGattCallback phone;
    private BluetoothGattCharacteristic notify;
    private int step;
    private boolean granted;

    private DoorLock(String version, int lockNumber) {
        this.version = version;
        this.lockNumber = lockNumber;
    }

    /**
     * The phone as an app using the SDK has it: Bluetooth and location on, their permissions
     * granted, and JustinBleService bound when the SDK asks for it.
     */
    public static void preparePhone(Application application) {
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(application.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        shadowOf(application.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        JustinBleService service = Robolectric.setupService(JustinBleService.class);
        Intent intent = new Intent(application, JustinBleService.class);
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(application, JustinBleService.class), service.onBind(intent));
    }

    /**
     * Puts a lock in range of the phone: it advertises at the given rssi (with its manufacturer
     * data, or only the legacy service UUID) and serves its GATT service, announcing the given
     * protocol version ("0100", "0200").
     */
    public static DoorLock inBleRange(Application application, String address, String version,
                                      boolean legacyAdvertisement, int rssi) {
        final DoorLock lock = new DoorLock(version, address.hashCode() & 0xff);
        BluetoothAdapter adapter = application.getSystemService(BluetoothManager.class).getAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        byte[] advertisement = legacyAdvertisement
                ? concat(new byte[]{17, 0x07}, LegacyIdentifiers.LEGACY_SERVICE_UUID)
                : new byte[]{0x02, 0x01, 0x06, 0x06, (byte) 0xFF, (byte) 0x99, 0x01, 0x01, 0x00, 0x02};
        lock.advertise(shadowOf(adapter.getBluetoothLeScanner()),
                new ScanResult(device, ScanRecord.parseFromBytes(advertisement), rssi, 0));
        shadowOf(device).setGattConnectionInterceptor(new org.robolectric.shadows.ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(BluetoothGatt gatt) {
                lock.serve(gatt);
            }
        });
        return lock;
    }

    /**
     * Every 100 ms, each running scan hears the advertisement.
     */
    private void advertise(final ShadowBluetoothLeScanner scanner, final ScanResult advertisement) {
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (ScanCallback scan : scanner.getScanCallbacks()) {
                    scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement);
                }
                handler.postDelayed(this, 100);
            }
        });
    }

    private void serve(final BluetoothGatt connection) {
        gatt = connection;
        step = 0;
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        phone = shadowGatt.getGattCallback();
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notify = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_READ
                | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        int versionNumber = Integer.parseInt(version, 16);
        notify.setValue(new byte[]{0x01, (byte) versionNumber, (byte) (versionNumber >> 8)});
        service.addCharacteristic(notify);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(notify);
        shadowGatt.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                phone.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                phone.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
                phone.onCharacteristicRead(g, c, value, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                phone.onDescriptorWrite(g, d, status);
                if (Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                    step = 1;
                    send(READ_ID_1);
                }
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] written = c.getValue();
                phone.onCharacteristicWrite(g, c, status);
                if (step > 0) {
                    answered(unwrap(written));
                }
            }
        });
        // The connection comes up a moment after the phone asks for it, as with a real lock.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                connection.connect();
            }
        });
    }

    /**
     * The phone answered the last command: read ID_1, then write the audit, then close.
     */
    private void answered(byte[] answer) {
        switch (step++) {
            case 1:
                granted = isGranted(answer);
                send(writeAudit());
                break;
            case 2:
                send(close());
                break;
            default:
                step = 0;
                break;
        }
    }

    private void send(final byte[] packet) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                byte[] value = wrap(packet);
                notify.setValue(value);
                phone.onCharacteristicChanged(gatt, notify, value);
            }
        });
    }

    private byte[] wrap(byte[] packet) {
        // 0200 carries each packet in a container: id 1, length, data.
        return "0200".equals(version) ? concat(new byte[]{0x01, (byte) packet.length}, packet) : packet;
    }

    private byte[] unwrap(byte[] data) {
        return "0200".equals(version) ? Arrays.copyOfRange(data, 2, 2 + (data[1] & 0xff)) : data;
    }

    private static boolean isGranted(byte[] readAnswer) {
        return readAnswer.length > 1 && readAnswer[0] == 0x00;
    }

    /**
     * WRITE TAG of ID_11: a byte for the op result, then this lock's number and whether it opened.
     */
    private byte[] writeAudit() {
        return new byte[]{0x03, 0x0B, 0x00, (byte) lockNumber, (byte) (granted ? 1 : 0)};
    }

    private byte[] close() {
        return new byte[]{0x01, (byte) (granted ? 2 : 3)};
    }

    /**
     * Taps the phone's HCE service as the lock's NFC reader: SELECT with version 0100, OPEN with
     * the seed, READ TAG of ID_1, WRITE TAG of the audit, CLOSE, and the end of the tap.
     *
     * @return The op result the lock decided.
     */
    public static int tap(HostApduService card, byte[] seed) {
        DoorLock lock = new DoorLock("0100", 0x4E);
        if (!isOk(card.processCommandApdu(concat(new byte[]{0x00, (byte) 0xA4, 0x04, 0x00, (byte) NFC_AID.length}, NFC_AID), null))) {
            card.onDeactivated(HostApduService.DEACTIVATION_LINK_LOSS);
            return -1;
        }
        lock.exchange(card, concat(new byte[]{0x00}, seed));
        lock.granted = isGranted(lock.exchange(card, READ_ID_1));
        lock.exchange(card, lock.writeAudit());
        lock.exchange(card, lock.close());
        card.onDeactivated(HostApduService.DEACTIVATION_LINK_LOSS);
        return lock.granted ? 2 : 3;
    }

    /**
     * Sends one packet in an APDU (00 INS 00 00 Lc data Le) and gives the answer without its
     * status word.
     */
    private byte[] exchange(HostApduService card, byte[] packet) {
        byte[] apdu = concat(concat(new byte[]{0x00, 0x10, 0x00, 0x00, (byte) packet.length}, packet), new byte[]{(byte) 0xFF});
        byte[] response = card.processCommandApdu(apdu, null);
        return isOk(response) ? Arrays.copyOf(response, response.length - 2) : new byte[0];
    }

    private static boolean isOk(byte[] response) {
        return response.length >= 2 && response[response.length - 2] == (byte) 0x90 && response[response.length - 1] == 0x00;
    }

    private static byte[] concat(byte[] first, byte[] second) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(first, 0, first.length);
        out.write(second, 0, second.length);
        return out.toByteArray();
    }
}
