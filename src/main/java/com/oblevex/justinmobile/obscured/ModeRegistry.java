package com.oblevex.justinmobile.obscured;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ModeRegistry {
    public enum Mode {
        None,
        HCE,
        BLE
    }

    /**
     * Double-checked lazy singleton; volatile makes the published instance visible to other
     * threads.
     */
    private static volatile ModeRegistry instance = null;

    private static Map<Mode, Boolean> enabledModes;

    private ModeRegistry() {
        enabledModes = new ConcurrentHashMap<Mode, Boolean>();
    }

    private static void ensureInitialized() {
        if (instance == null) {
            synchronized (ModeRegistry.class) {
                if (instance == null) {
                    // The constructor's map, made last, is the one that stays; both writes happen
                    // under the lock before the instance is published, so no write is lost.
                    enabledModes = new ConcurrentHashMap<Mode, Boolean>();
                    instance = new ModeRegistry();
                }
            }
        }
    }

    public static boolean isEnabled(Mode mode) {
        ensureInitialized();

        if (!enabledModes.containsKey(mode))
            return false;

        // Modes that were never set read as disabled.
        return enabledModes.get(mode);
    }

    public static void setEnabled(Mode mode, boolean enabled) {
        ensureInitialized();
        enabledModes.put(mode, enabled);
    }

    public static Set<Mode> getModes() {
        ensureInitialized();
        // The returned key set is a live view of the map, so later setEnabled calls show through
        // it.
        return enabledModes.keySet();
    }
}
