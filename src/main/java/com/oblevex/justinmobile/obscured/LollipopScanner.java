/*
 * Scans through BluetoothLeScanner and feeds every result, whether single or batched, into
 * ProximityScanner.onDeviceFound. The callback is built once in the constructor and reused for
 * both startScan and stopScan, which match scans by callback instance. Start and stop each ask the
 * adapter for the scanner afresh and do nothing when it is null.
 */
package com.oblevex.justinmobile.obscured;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;

import com.oblevex.justinmobile.sdk.exceptions.JustinException;

import java.util.ArrayList;
import java.util.List;

/**
 * Scanner subclass using the Post-Lollipop BLE API
 */

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
final class LollipopScanner
        extends ProximityScanner {
    private ScanCallback scanCallback;
    private Logger logger = LoggerFactory.getLogger(LollipopScanner.class);

    LollipopScanner(Context context) throws JustinException {
        super(context);
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);

                handleResult(result);
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                for (ScanResult result : results) {
                    handleResult(result);
                }
            }

            // Results with no scan record or no raw bytes are dropped, because onDeviceFound works
            // on the raw record bytes.
            private void handleResult(ScanResult result) {
                int rssi = result.getRssi();
                BluetoothDevice device = result.getDevice();
                ScanRecord scanRecord = result.getScanRecord();
                if ((scanRecord != null) && (scanRecord.getBytes() != null)) {
                    onDeviceFound(rssi, device, scanRecord.getBytes());
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);
            }
        };
    }

    @Override
    public void startPlatformScan() {
        BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
        // Low-latency mode gives the most frequent results. The empty filter list lets every
        // advertisement through and leaves all filtering to onDeviceFound.
        ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        List<ScanFilter> scanFilters = new ArrayList<>();
        logger.debug("Starting post Lollipop scanning...");
        // The scanner is null while Bluetooth is turned off
        if (scanner != null) {
            scanner.startScan(scanFilters, scanSettings, scanCallback);
        }
    }

    @Override
    public void stopPlatformScan() {
        // The scanner is fetched again rather than cached, so a scanner lost when Bluetooth was
        // turned off is never used; in that case no stop call is made.
        BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
        if (scanner != null) {
            scanner.stopScan(scanCallback);
        }
    }
}
