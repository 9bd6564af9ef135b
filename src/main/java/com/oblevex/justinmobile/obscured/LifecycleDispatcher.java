/*
 * Process-wide fan-out for activity lifecycle events. One shared instance holds a list of
 * listeners and relays each callback it receives to every listener registered at that moment.
 * Registration and removal lock the list. Delivery works on a snapshot copied under the same lock,
 * so listeners run outside the lock and may add or remove listeners during a callback without
 * disturbing the loop in progress.
 */
package com.oblevex.justinmobile.obscured;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;

public class LifecycleDispatcher implements ActivityLifecycleListener {

    /**
     * Guarded by its own monitor: every read and write below happens inside synchronized
     * (listeners).
     */
    private ArrayList<ActivityLifecycleListener> listeners;

    /**
     * Created eagerly when the class loads, so getInstance always returns the same object.
     */
    private static final LifecycleDispatcher instance = new LifecycleDispatcher();


    public static LifecycleDispatcher getInstance() {
        return instance;
    }


    private LifecycleDispatcher() {
        listeners = new ArrayList<>();
    }


    /**
     * Adds the specified ActivityLifecycleListener to the list of listeners.
     *
     * @param listener
     *        ActivityLifecycleListener to add
     */
    void addListener(ActivityLifecycleListener listener) {
        synchronized (listeners) {
            // ArrayList allows duplicates, so a listener added twice receives each event twice.
            listeners.add(listener);
        }
    }


    /**
     * Removes the specified ActivityLifecycleListener from the list of listeners.
     *
     * @param listener
     *        ActivityLifecycleListener to remove
     */
    void removeListener(ActivityLifecycleListener listener) {
        synchronized (listeners) {
            // Only the first entry equal to the listener is removed, so a listener added twice
            // must be removed twice to stop all deliveries.
            listeners.remove(listener);
        }
    }


    /**
     * Returns a copy of the current list of ActivityLifecycleListeners as a basic array,
     * or null if there are none.
     */
    private Object[] snapshotListeners() {
        Object[] result = null;
        synchronized (listeners) {
            int count = listeners.size();
            if (count > 0) {
                // A listener removed after this copy is taken still receives the event currently
                // being delivered.
                result = listeners.toArray();
            }
        }
        return result;
    }


    @Override
    public void onCreated(Activity activity, Bundle savedInstanceState) {
        Object[] callbacks = snapshotListeners();
        // A null snapshot means there are no listeners, so nothing is called.
        if (callbacks != null) {
            // Listeners are called in the order they were registered.
            for (Object o : callbacks) {
                ((ActivityLifecycleListener) o).onCreated(activity, savedInstanceState);
            }
        }
    }


    @Override
    public void onStarted(Activity activity) {
        Object[] callbacks = snapshotListeners();
        if (callbacks != null) {
            for (Object o : callbacks) {
                ((ActivityLifecycleListener) o).onStarted(activity);
            }
        }
    }


    @Override
    public void onResumed(Activity activity) {
        Object[] callbacks = snapshotListeners();
        if (callbacks != null) {
            for (Object o : callbacks) {
                ((ActivityLifecycleListener) o).onResumed(activity);
            }
        }
    }


    @Override
    public void onPaused(Activity activity) {
        Object[] callbacks = snapshotListeners();
        if (callbacks != null) {
            for (Object o : callbacks) {
                ((ActivityLifecycleListener) o).onPaused(activity);
            }
        }
    }


    @Override
    public void onStopped(Activity activity) {
        Object[] callbacks = snapshotListeners();
        if (callbacks != null) {
            for (Object o : callbacks) {
                ((ActivityLifecycleListener) o).onStopped(activity);
            }
        }
    }


    @Override
    public void onSaveInstanceState(Activity activity, Bundle state) {
        Object[] callbacks = snapshotListeners();
        if (callbacks != null) {
            for (Object o : callbacks) {
                ((ActivityLifecycleListener) o).onSaveInstanceState(activity, state);
            }
        }
    }


    @Override
    public void onDestroyed(Activity activity) {
        Object[] callbacks = snapshotListeners();
        if (callbacks != null) {
            for (Object o : callbacks) {
                ((ActivityLifecycleListener) o).onDestroyed(activity);
            }
        }
    }

}
