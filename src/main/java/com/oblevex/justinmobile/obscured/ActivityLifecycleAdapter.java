/*
 * Implements every ActivityLifecycleListener callback as an empty method, so a subclass can
 * override only the lifecycle events it needs and ignore the rest.
 */
package com.oblevex.justinmobile.obscured;

import android.app.Activity;
import android.os.Bundle;

public class ActivityLifecycleAdapter implements ActivityLifecycleListener {

    /**
     * Each empty body drops the event; nothing is forwarded or recorded.
     */
    @Override
    public void onCreated(Activity activity, Bundle savedInstanceState) {}


    @Override
    public void onStarted(Activity activity) {}


    @Override
    public void onResumed(Activity activity) {}


    @Override
    public void onPaused(Activity activity) {}


    @Override
    public void onStopped(Activity activity) {}


    @Override
    public void onSaveInstanceState(Activity activity, Bundle outState) {}


    @Override
    public void onDestroyed(Activity activity) {}

}
