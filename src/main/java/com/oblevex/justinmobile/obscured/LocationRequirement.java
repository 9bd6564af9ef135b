package com.oblevex.justinmobile.obscured;

import android.content.Context;
import android.os.Build;

public class LocationRequirement {

    /**
     * BLE scans need the location permission and location on from API 23.
     */
    public static boolean isLocationRequired(Context context) {
        // context is not used; only the API level decides.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }
}
