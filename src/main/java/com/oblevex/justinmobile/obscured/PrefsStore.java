/*
 * Reads and writes booleans, strings and ints in one private preferences file. The file is fetched
 * again from the given context on every call, so any context of the app reaches the same values.
 */
package com.oblevex.justinmobile.obscured;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's own preferences, in one private SharedPreferences file.
 */
public class PrefsStore {

    private static final String PREFS_NAME = "justin_prefs";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        // Returns the default when the key is absent; a key stored under another type throws
        // ClassCastException.
        return prefs(context).getBoolean(key, defaultValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        // commit writes synchronously and blocks the calling thread until the value is stored; its
        // boolean result is dropped.
        prefs(context).edit().putBoolean(key, value).commit();
    }

    public static String getString(Context context, String key, String defaultValue) {
        return prefs(context).getString(key, defaultValue);
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).commit();
    }

    public static int getInt(Context context, String key, int defaultValue) {
        return prefs(context).getInt(key, defaultValue);
    }

    public static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).commit();
    }

    /**
     * Removes every key in this file, including keys written through other PrefsStore calls.
     */
    public static void clear(Context context) {
        prefs(context).edit().clear().commit();
    }
}
