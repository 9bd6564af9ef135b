// Stand-in for Apache Cordova, the host program of the plugin, which can't run here: only the
// members the plugin uses.
package org.apache.cordova;

import org.json.JSONArray;
import org.json.JSONException;

public abstract class CordovaPlugin {

    /**
     * The host that runs the plugin; Cordova sets it before calling execute.
     */
    public CordovaInterface cordova;

    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        return false;
    }
}
