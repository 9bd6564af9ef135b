/*
 * Scans through the older BluetoothAdapter.startLeScan call and passes each reported device, its
 * RSSI and its raw scan record to the shared filtering in ProximityScanner.onDeviceFound.
 */
package com.oblevex.justinmobile.obscured;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;

import com.oblevex.justinmobile.sdk.exceptions.JustinException;

/**
 * Scanner subclass using the pre-Lollipop BLE API
 */

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
final class LegacyLeScanner
        extends ProximityScanner {
    private Logger logger = LoggerFactory.getLogger(LegacyLeScanner.class);
    /**
     * One callback instance is kept for the scanner's whole life, because stopLeScan only stops
     * the scan that was started with that same instance.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            onDeviceFound(rssi, device, scanRecord);
        }
    };

    LegacyLeScanner(Context context) throws JustinException {
        super(context);
    }

    @Override
    public void startPlatformScan() {
        logger.debug("Starting pre Lollipop scanning...");
        bluetoothAdapter.startLeScan(leScanCallback);
    }

    @Override
    public void stopPlatformScan() {
        bluetoothAdapter.stopLeScan(leScanCallback);
    }
}
