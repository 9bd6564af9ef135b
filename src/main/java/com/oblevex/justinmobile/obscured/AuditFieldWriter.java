package com.oblevex.justinmobile.obscured;

import android.support.annotation.NonNull;

import com.oblevex.justinmobile.sdk.model.MobileKey;

import java.lang.reflect.Field;

/**
 * This class allows saving audits to the {@link com.oblevex.justinmobile.sdk.model.MobileKey}
 * class
 * 
 */
public class AuditFieldWriter {

    private static Logger log = LoggerFactory.getLogger(AuditFieldWriter.class);

    /**
     * Saves the specified audits to the key
     * 
     * @param key
     *        The MobileKey to which you want to set the audit
     * @param audits
     *        The value of the audits
     */
    public static void saveAudits(@NonNull MobileKey key, byte[] audits) {
        try {
            Field f = key.getClass().getDeclaredField("audits");
            f.setAccessible(true);
            f.set(key, audits);
        } catch (Exception e) {
            log.d("Error saving audits", e);
        }
    }
}
