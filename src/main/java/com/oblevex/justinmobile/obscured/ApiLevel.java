/*
 * Tells whether the device runs API level 21 (Lollipop) or above.
 */
package com.oblevex.justinmobile.obscured;

import android.os.Build;

public class ApiLevel {

    public static boolean isLollipopOrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
