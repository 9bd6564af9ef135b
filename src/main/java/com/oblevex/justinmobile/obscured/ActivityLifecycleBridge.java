/*
 * Adapts Android's Application.ActivityLifecycleCallbacks to an ActivityLifecycleListener. Each
 * onActivity callback from the platform is forwarded one to one, with the same arguments, to the
 * wrapped listener's matching method.
 */
package com.oblevex.justinmobile.obscured;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

class ActivityLifecycleBridge implements Application.ActivityLifecycleCallbacks {

    /**
     * Must be non-null, because every callback below dereferences it directly.
     */
    private ActivityLifecycleListener listener;

    public ActivityLifecycleBridge(ActivityLifecycleListener listener) {
        this.listener = listener;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        listener.onCreated(activity, savedInstanceState);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        listener.onStarted(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        listener.onResumed(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        listener.onPaused(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        listener.onStopped(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        listener.onSaveInstanceState(activity, outState);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        listener.onDestroyed(activity);
    }

    // Bridges wrapping the same listener are equal, so a fresh bridge can unregister an earlier one
    @Override
    public boolean equals(Object o) {
        return o instanceof ActivityLifecycleBridge && ((ActivityLifecycleBridge) o).listener == listener;
    }

    /**
     * Hashes by the identity of the wrapped listener, which agrees with equals comparing listeners
     * with ==, so bridges that are equal always share a hash bucket.
     */
    @Override
    public int hashCode() {
        return System.identityHashCode(listener);
    }

}
