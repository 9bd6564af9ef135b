/*
 * Callback contract for activity lifecycle events. Each method receives the activity concerned,
 * and creation and state saving also receive the platform's Bundle.
 */
package com.oblevex.justinmobile.obscured;

import android.app.Activity;
import android.os.Bundle;

public interface ActivityLifecycleListener {

    void onResumed(Activity activity);

    void onCreated(Activity activity, Bundle savedInstanceState);

    void onPaused(Activity activity);

    void onSaveInstanceState(Activity activity, Bundle outState);

    void onDestroyed(Activity activity);

    void onStarted(Activity activity);

    void onStopped(Activity activity);
}
