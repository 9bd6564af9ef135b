package com.oblevex.justinmobile.obscured;

import android.annotation.TargetApi;
import android.app.Application;
import android.os.Build;

/**
 * Allows registering or unregistering a listener of the lifecycle of
 * activities from the application
 * 
 */
public class AppLifecycleRegistrar {

    /**
     * API 14 introduced Application.registerActivityLifecycleCallbacks; older devices fall back to
     * LifecycleDispatcher.
     */
    public static final boolean LEGACY_API = Build.VERSION.SDK_INT < 14;


    /**
     * Register for lifecycle events of all the activities of the app
     * 
     * @param application
     *        The application to be listened
     * @param listener
     *        The lifecycle events listener
     */
    public static void register(Application application, ActivityLifecycleListener listener) {
        if (LEGACY_API)
            registerLegacy(listener);
        else
            registerCallbacks(application, listener);
    }


    private static void registerLegacy(ActivityLifecycleListener listener) {
        LifecycleDispatcher.getInstance().addListener(listener);
    }


    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private static void registerCallbacks(Application app, ActivityLifecycleListener listener) {
        // The bridge is not kept; unregistering works because a new bridge around the same
        // listener is equal to this one.
        app.registerActivityLifecycleCallbacks(new ActivityLifecycleBridge(listener));
    }

    /**
     * Unregister for lifecycle events of all the activities of the app
     * 
     * @param application
     *        The application to be unlistened
     * @param listener
     *        The lifecycle events listener
     */
    public void unregister(Application application, ActivityLifecycleListener listener) {
        if (LEGACY_API)
            unregisterLegacy(listener);
        else
            unregisterCallbacks(application, listener);
    }


    private static void unregisterLegacy(ActivityLifecycleListener listener) {
        LifecycleDispatcher.getInstance().removeListener(listener);
    }


    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private static void unregisterCallbacks(Application app, ActivityLifecycleListener listener) {
        // The platform matches callbacks by equals, which ActivityLifecycleBridge bases on the
        // wrapped listener.
        app.unregisterActivityLifecycleCallbacks(new ActivityLifecycleBridge(listener));
    }

}
