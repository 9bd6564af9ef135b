/*
 * Runs a time-limited BLE scan that picks one peripheral to connect to. Subclasses run the
 * platform scan and pass each result to onDeviceFound. That method keeps legacy and
 * manufacturer-tagged peripherals, drops non-legacy near-mode ones whose path loss is over the
 * threshold, and adds accepted devices to the list on the main thread. Meanwhile scanTask checks
 * the list every 500 ms and ends the scan with a single result for the listener. The scanning flag
 * gates every stage, so callbacks that arrive after a stop are ignored.
 */
package com.oblevex.justinmobile.obscured;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import com.oblevex.justinmobile.sdk.LegacyIdentifiers;
import com.oblevex.justinmobile.sdk.exceptions.JustinException;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The abstract class that scans locally for BLE peripherals
 * Has several implementations, depending on the Build version.
 * Starts and stops native OS scans, then filters them to check the BLE ADV contents.
 */

abstract class ProximityScanner {
    private Context context;
    BluetoothAdapter bluetoothAdapter;
    private DeviceList deviceList;
    private final float scanTimeoutMs = 5 * 1000;
    /**
     * Used as the TX power level when the record carries none, so path loss becomes -8 minus the
     * RSSI.
     */
    private final int defaultRssi = -8;
    /**
     * A path loss at or below this value counts as close enough to end the scan at once.
     */
    private final float pathlossThreshold = 50;
    private final float tickIntervalMs = 500;
    private Handler handler;
    private int tickCount;
    private float tickLimit;
    private DeviceConnector.DeviceListener callback;
    private Logger logger = LoggerFactory.getLogger(ProximityScanner.class);
    /**
     * With 500 ms ticks, 10 ticks means devices over the threshold are accepted only after about 5
     * seconds of scanning.
     */
    private float minTicks = 10;
    /**
     * Set by startScan and cleared by cleanUp or finishScan. It is checked in the platform
     * callback, before posting and inside the posted runnable, so results that arrive after a stop
     * are dropped.
     */
    private AtomicBoolean scanning = new AtomicBoolean();

    public abstract void startPlatformScan();

    public abstract void stopPlatformScan();

    /**
     * The checks run in order: Bluetooth service and adapter, adapter enabled, then location when
     * it is required. The first failure throws a JustinException with its own code, and no scanner
     * is built.
     */
    ProximityScanner(Context context) throws JustinException {
        this.context = context;
        BluetoothManager bluetoothManager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            throw new JustinException(403);
        }
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            throw new JustinException(403);
        }

        if (!bluetoothAdapter.isEnabled()) {
            throw new JustinException(405);
        }

        if (LocationRequirement.isLocationRequired(this.context)
                && !isLocationEnabled()) {
            throw new JustinException(502);
        }

        if (deviceList == null) {
            deviceList = new DeviceList();
        } else {
            deviceList.clear();
        }
    }

    public void startScan(int timeout, final DeviceConnector.DeviceListener deviceListener) {
        this.callback = deviceListener;
        if (deviceList != null) {
            deviceList.clear();
        }
        tickCount = 0;
        // The tick limit is the timeout divided by 500 ms; for example, 3000 ms gives 6 ticks.
        // Dividing the int timeout by a float keeps the fraction, so 1200 ms gives 2.4 and the
        // scan stops on tick 3.
        tickLimit = timeout / tickIntervalMs;
        // The task is posted one interval ahead, so the first check runs after 500 ms, and it
        // always runs on the main thread.
        handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(scanTask, (long) tickIntervalMs);
        scanning.set(true);
        startPlatformScan();
    }

    public void stop() {
        cleanUp();
    }

    @TargetApi(23)
    private boolean isLocationEnabled() {
        boolean isEnabled = false;
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            try {
                // Only the GPS provider is checked, and any exception from the query is treated as
                // location being off.
                isEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            } catch (Exception ex) {
                return isEnabled;
            }
        }
        return isEnabled;
    }

    public void resetDeviceList() {
        // Replaces the list object instead of clearing it. scanTask and onDeviceFound read the
        // field, so they use the new list from then on.
        deviceList = new DeviceList();
    }

    private void cleanUp() {
        scanning.set(false);
        stopPlatformScan();
        // The list is cleared but the listener is not called, so a scan stopped this way reports
        // nothing.
        deviceList.clear();
        if (handler != null) {
            // Removes every pending callback and message on this handler, including scanTask.
            handler.removeCallbacksAndMessages(null);
        }
    }

    void onDeviceFound(final int rssi, final BluetoothDevice device, final byte[] scanRecord) {
        if (scanning.get()) {
            if (rssi < 0) {
                boolean matchesFilter = false;

                logger.debug(String.format(Locale.US, "New LE Device: %s @ %d %s", device.getName(), rssi, device.getAddress()));

                boolean isLegacy = false;
                SparseArray<ScanRecordParser> parsedRecord = ScanRecordParser.parse(scanRecord);
                if (parsedRecord.size() == 0) {
                    logger.debug("Scan Record Empty");
                } else {
                    logger.debug("Scan Record: " + parsedRecord);
                }

                // Entry 7 of the parsed record must equal the legacy service UUID byte for byte. A
                // match accepts the device whatever its other fields hold.
                if (parsedRecord.get(7) != null && Arrays.equals(LegacyIdentifiers.LEGACY_SERVICE_UUID, ScanRecordParser.getData(parsedRecord.get(7)))) {
                    logger.debug("Found legacy device");
                    matchesFilter = true;
                    isLegacy = true;
                }

                int txPowerLevel = defaultRssi;
                if (parsedRecord.get(10) != null) {
                    txPowerLevel = ScanRecordParser.getTxPowerLevel(parsedRecord.get(10));
                }

                boolean isProximityWR = false;
                AdvertisementData advData = null;
                // Entry 255 yields the manufacturer data, and only payloads with the expected
                // header are accepted. The device is marked as near-mode only when its status says
                // NEAR; a remote one is accepted without that mark.
                if (parsedRecord.get(255) != null) {
                    advData = ScanRecordParser.getManufacturerData(parsedRecord.get(255));
                    if ((advData != null) && advData.hasHeader()) {
                        logger.debug("Found manufacturer data");
                        matchesFilter = true;
                        isProximityWR = true;
                        if (!advData.isNear()) {
                            isProximityWR = false;
                            matchesFilter = true;
                        }
                    }
                }
                // For example, with no TX power entry the level is -8, so an RSSI of -70 gives a
                // path loss of 62, which is above the threshold of 50.
                final int pathloss = txPowerLevel - rssi;

                //A non legacy peripheral in near mode whose pathloss is over the threshold is a Proximity WR, so skip it
                if (!isLegacy && isProximityWR
                        && pathloss > pathlossThreshold) {
                    matchesFilter = false;
                    logger.debug("Proximity WR detected, ignoring peripheral");
                }

                if (matchesFilter) {
                    if (scanning.get()) {
                        final AdvertisementData finalAdvData = advData;

                        // The ScannedDevice is built and the list is changed on the main looper,
                        // which is the same thread that scanTask reads the list from.
                        Handler scanHandler = new Handler(context.getMainLooper());
                        scanHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                ScannedDevice scannedDevice = new ScannedDevice(device, pathloss, finalAdvData);
                                if (scanning.get()) {
                                    // ScannedDevice.isAllowedToConnect gives a last per-device
                                    // veto before the device enters the list.
                                    if (scannedDevice.isAllowedToConnect()) {
                                        deviceList.add(scannedDevice);
                                        deviceList.notifyDataSetChanged();
                                        logger.debug("Added device: " + device.getName());
                                    }
                                }
                            }
                        });

                    }
                }
            }
        }
    }

    private void sortDevices() {
        if ((deviceList != null) && (deviceList.getCount() > 1)) {
            // Sorts in ascending order of signal level, so entry 0, which finishScan reports,
            // holds the lowest value.
            deviceList.sort(new Comparator<ScannedDevice>() {
                public int compare(ScannedDevice object1, ScannedDevice object2) {
                    return compareDevices(object1, object2);
                }

                public int compareDevices(ScannedDevice p1, ScannedDevice p2) {
                    return p1.getSignalLevel().compareTo(p2.getSignalLevel());
                }
            });
        }
    }

    private Runnable scanTask = new Runnable() {
        public void run() {
            if (scanning.get()) {
                logger.debug("CALLED RUNNABLE: " + tickCount);
                int peripheralsFound = 0;
                // Counts devices whose signal level is at or below the threshold; a single one is
                // enough to end the scan right away.
                for (int i = 0; i < deviceList.getCount(); i++) {
                    int signalLevel = deviceList.getSignalLevel(i);
                    if (signalLevel <= pathlossThreshold) {
                        logger.debug(String.format(Locale.US, "FOUND UNDER THRESHOLD: %d Address: %s", signalLevel, deviceList.getDevice(i).getAddress()));
                        peripheralsFound++;
                    } else {
                        logger.debug(String.format(Locale.US, "FOUND OVER THRESHOLD: %d Address: %s", signalLevel, deviceList.getDevice(i).getAddress()));
                    }
                }
                if (peripheralsFound > 0) {
                    //Found peripheral with pathloss under threshold
                    finishScan();
                } else {
                    tickCount++;
                    // The minimum-time exit is tested before the timeout. With a 10000 ms timeout
                    // and every device over the threshold, the scan ends at tick 10 and reports
                    // the best device. With a 3000 ms timeout, the limit of 6 ticks comes first,
                    // the list is cleared and null is reported.
                    if (tickCount >= minTicks && deviceList.getCount() > 0) {
                        //We have been scanning for a time larger than minimum and there are peripherals
                        logger.debug(String.format(Locale.US, "FOUND peripherals OVER pathloss and connecting to the highest after %dms", (int) scanTimeoutMs));
                        finishScan();
                    } else if (tickCount >= tickLimit) {
                        //Time is over and no peripheral is under the threshold
                        logger.debug("NO peripherals FOUND BELOW pathloss");
                        deviceList.clear();
                        finishScan();
                    } else {
                        //Keep on scanning
                        handler.postDelayed(scanTask, (long) tickIntervalMs);
                    }
                }

            }

        }

        // Stops scanning and removes this runnable from the handler, then reports to the listener
        // once: the first device after sorting, or null if the list is empty or absent.
        private void finishScan() {
            scanning.set(false);
            logger.debug("Finished Scanning");
            stopPlatformScan();
            handler.removeCallbacks(this);
            if (callback != null) {
                if (deviceList != null) {
                    if (deviceList.getCount() > 0) {
                        sortDevices();
                        callback.onDeviceFound(deviceList.getDevice(0));
                    } else {
                        callback.onDeviceFound(null);
                    }
                } else {
                    callback.onDeviceFound(null);
                }
            }
        }
    };
}
