/*
 * Wraps a scanned Bluetooth device with its signal level and optional advertisement data, and uses
 * that data to decide whether connecting is allowed.
 */
package com.oblevex.justinmobile.obscured;

import android.bluetooth.BluetoothDevice;

public class ScannedDevice {

	private final BluetoothDevice device;
	private final Integer signalLevel;
	private AdvertisementData keyInfo;

	public ScannedDevice(BluetoothDevice device, int signalLevel, AdvertisementData keyInfo) {
		super();
		this.device = device;
		this.signalLevel = signalLevel;
		this.keyInfo = keyInfo;
	}

	public String getAddress() {
		return device.getAddress();
	}

	public String getName() {
		return device.getName();
	}

	public Integer getSignalLevel() {
		return signalLevel;
	}

	/**
	 * && binds tighter than ||, so a device without key info is allowed. Otherwise the counter
	 * must be 1 or 2 and the status connectable, so a counter of 3 is refused.
	 */
	public boolean isAllowedToConnect() {
		return !hasKeyInfo() || ((keyInfo.getCounter() == 1) ||
				(keyInfo.getCounter() == 2)) && keyInfo.getStatus().isConnectable();
	}

	public boolean hasKeyInfo() {
		return keyInfo != null && keyInfo.hasHeader();
	}
}
