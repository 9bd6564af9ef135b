/*
 * Adds no behaviour of its own: its constructor passes the Android context to AbstractLockOpener
 * and lets its JustinException through.
 */
package com.oblevex.justinmobile.sdk.ble;

import android.content.Context;

import com.oblevex.justinmobile.obscured.AbstractLockOpener;
import com.oblevex.justinmobile.sdk.exceptions.JustinException;

/**
 * The BLE lock opener that applications create.
 */
public class JustinBle extends AbstractLockOpener {

    public JustinBle(Context context) throws JustinException {
        super(context);
    }
}
