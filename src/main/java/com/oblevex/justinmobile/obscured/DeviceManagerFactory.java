/*
 * Builds the opener for one scanned lock. The device's hasKeyInfo picks AppProtocolDeviceManager
 * or ProtocolInfoDeviceManager, each given the same context, BLE service and device, and the
 * choice is wrapped in a new LockOpeningManager.
 */
package com.oblevex.justinmobile.obscured;

import android.content.Context;

import com.oblevex.justinmobile.sdk.ble.JustinBleService;

public class DeviceManagerFactory {

    /**
     * Locks that advertise key info negotiate the app protocol first.
     */
    public static LockOpeningManager create(Context context, JustinBleService bleService, ScannedDevice device) {
        MasterDeviceManager manager = device.hasKeyInfo()
                ? new AppProtocolDeviceManager(context, bleService, device)
                : new ProtocolInfoDeviceManager(context, bleService, device);
        return new LockOpeningManager(manager);
    }
}
