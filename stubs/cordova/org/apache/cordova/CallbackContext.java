// Stand-in for Apache Cordova, the host program of the plugin, which can't run here: only the
// members the plugin uses. It prints each answer that would go back to JavaScript.
package org.apache.cordova;

public class CallbackContext {

    private final String callbackId;

    /**
     * Cordova's own constructor also takes the web view that answers go to. This stub takes only
     * the callback id.
     */
    public CallbackContext(String callbackId) {
        this.callbackId = callbackId;
    }

    public void success(String message) {
        System.out.println(callbackId + " success: " + message);
    }

    public void error(String message) {
        System.out.println(callbackId + " error: " + message);
    }
}
