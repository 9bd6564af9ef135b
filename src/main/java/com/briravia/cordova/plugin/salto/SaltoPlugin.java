/*
 * Connects two JavaScript actions to native code. The echo action returns its string argument. The
 * door action parses a JSON string, takes its "_sMessage" field as a mobile key, and asks the BLE
 * library to open a lock with it. execute picks the handler by action name and returns true only
 * for those two names. Each result goes back through the CallbackContext. The door handler answers
 * from the library's callbacks, or at once if parsing or starting the operation throws.
 */
package com.briravia.cordova.plugin.salto;

import android.content.Context;

import com.oblevex.justinmobile.sdk.ble.IJustinBleResultAndDiscoverCallback;
import com.oblevex.justinmobile.sdk.ble.JustinBle;
import com.oblevex.justinmobile.sdk.ble.JustinBleFacade;
import com.oblevex.justinmobile.sdk.exceptions.JustinException;
import com.oblevex.justinmobile.sdk.model.MobileKey;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SaltoPlugin extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Stays false for any unknown action, which tells Cordova that the action is not handled.
        boolean hasPromise = false;

        if (action.equals("coolMethod")) {
            // getString(0) throws JSONException when the array has no element, and execute passes
            // that exception on to Cordova.
            String message = args.getString(0);
            coolMethod(message, callbackContext);
            hasPromise = true;
        } else if (action.equals("openDoor")) {
            String key = args.getString(0);
            openDoor(key, callbackContext);
            hasPromise = true;
        }

        return hasPromise;
    }

    private void coolMethod(String message, CallbackContext callbackContext) {
        // A null or empty message gets the error callback; any other string is echoed back
        // unchanged.
        if (message != null && message.length() > 0) {
            callbackContext.success(message);
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }

    private void openDoor(String key, CallbackContext callbackContext) {
        Context context = this.cordova.getActivity().getApplicationContext();

        try {
            // The argument must be a JSON object string with a "_sMessage" field; a non-object
            // string or a missing field throws JSONException, which is caught below.
            JSONObject obj = new JSONObject(key);
            String keyText = obj.getString("_sMessage");

            JustinBleFacade justinBle = new JustinBle(context);
            MobileKey mobileKey = new MobileKey(keyText);

            // startLockOpening returns before the lock answers, so on the normal path this method
            // sends nothing itself and the reply comes from onSuccess or onFailure.
            justinBle.startLockOpening(mobileKey, new IJustinBleResultAndDiscoverCallback() {

                @Override
                public void onPeripheralFound() {

                }

                @Override
                public void onSuccess(int opResult) {
                    // Only result 2 opened the door; every other result answers with an error.
                    if (opResult != 2) {
                        callbackContext.error("Error opening Door");
                    } else {
                        String alertText = "Access granted";
                        callbackContext.success(alertText);
                    }
                }

                @Override
                public void onFailure(JustinException e) {
                    // A library failure passes its message text to JavaScript as the error.
                    callbackContext.error(e.getMessage());
                }
            });
        } catch (JustinException e) {
            // All three catch blocks report only the exception message, so JavaScript cannot tell
            // a parse error from a library error.
            callbackContext.error(e.getMessage());
        } catch (JSONException e){
            callbackContext.error(e.getMessage());
        } catch (Exception e) {
            callbackContext.error(e.getMessage());
        }
    }
}
