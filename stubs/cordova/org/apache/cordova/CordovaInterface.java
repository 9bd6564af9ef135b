// Stand-in for Apache Cordova, the host program of the plugin, which can't run here: only the
// members the plugin uses.
package org.apache.cordova;

import android.app.Activity;

public interface CordovaInterface {

    Activity getActivity();
}
