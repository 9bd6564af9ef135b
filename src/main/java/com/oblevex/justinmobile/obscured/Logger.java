package com.oblevex.justinmobile.obscured;

import android.util.Log;

/**
 * Writes to android.util.Log under the tag of the class it was made for.
 */
public class Logger {

    private final String tag;

    /**
     * Package-private; other code gets one through LoggerFactory.
     */
    Logger(Class<?> cls) {
        tag = TagUtil.getTag(cls);
    }

    public void debug(String message) {
        Log.d(tag, message);
    }

    public void info(String message) {
        Log.i(tag, message);
    }

    public void warn(String message) {
        Log.w(tag, message);
    }

    public void error(String message) {
        Log.e(tag, message);
    }

    /**
     * Only the debug level has a form that takes a throwable.
     */
    public void d(String message, Throwable throwable) {
        Log.d(tag, message, throwable);
    }
}
