package com.oblevex.justinmobile.obscured;

import android.content.Context;
import android.support.annotation.NonNull;

import com.oblevex.justinmobile.sdk.exceptions.JustinException;

/**
 * This class scans for devices with the scanner that fits the API level of the phone.
 */

public class DeviceConnector {

    /**
     * Set only by connect, so disconnect and release do nothing before the first scan.
     */
    private ProximityScanner connector;
    private Context context;
    
	/**
	 * Default constructor.
	 *
     * @param context application context
	 */
	public DeviceConnector(final Context context) {
		this.context = context;
	}

	/**
	 * Resets the device list of the scanner, if a scan was started.
	 */
	public void disconnect() {
		if (connector != null) {
            connector.resetDeviceList();
		}
	}

	/**
	 * Stops the scanner, if a scan was started.
	 */
	public void release() {
		if (connector != null) {
            connector.stop();
		}
	}

	/**
	 * This method starts scanning for devices.
	 *
	 * @param timeout time out
	 * @param deviceListener callback to process device connection
	 * @throws JustinException If an error occurs, a JustinException is thrown
	 */
	public void connect(final int timeout, @NonNull final DeviceListener deviceListener) throws JustinException {
		// Lollipop and above use LollipopScanner, while older levels use LegacyLeScanner. Each
		// call replaces the previous scanner reference.
		if (ApiLevel.isLollipopOrAbove()) {
            connector = new LollipopScanner(context);
		} else {
            connector = new LegacyLeScanner(context);
		}
        connector.startScan(timeout, deviceListener);
	}


    /**
     * Interface definition for a callback to be invoked when a device is found.
     */
	public interface DeviceListener {

        /**
         * Called when a device is found.
         *
         * @param device device instance
         */
		void onDeviceFound(@NonNull final ScannedDevice device);
	}

}
