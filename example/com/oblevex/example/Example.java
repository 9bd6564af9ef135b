/*
 * Drives the plugin and the HCE service end to end in one JUnit test run by Robolectric. It builds
 * an activity, hands its application to DoorLock, and then calls the plugin's execute five times.
 * Each call is followed by twelve seconds of main-looper idling, so delayed work finishes before
 * the next call. Afterwards it installs a key retriever and a printing result callback on
 * JustinHce, and passes a JustinHce service instance to DoorLock.tap.
 */
package com.oblevex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.briravia.cordova.plugin.salto.SaltoPlugin;
import com.oblevex.justinmobile.obscured.ByteUtils;
import com.oblevex.justinmobile.obscured.KeyResultCallback;
import com.oblevex.justinmobile.obscured.KeyRetriever;
import com.oblevex.justinmobile.sdk.exceptions.JustinException;
import com.oblevex.justinmobile.sdk.hce.JustinHce;
import com.oblevex.justinmobile.sdk.model.MobileKey;
import com.oblevex.lock.DoorLock;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The start, under Robolectric: plays Cordova's part for the plugin, with a lock in BLE range,
 * and the phone's part for an NFC tap on a lock's reader, and prints what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    // ID_1 readable without a session, ID_11 writable without a session (key text, hex).
    private static final String GRANTED_KEY = "0114000411223344" + "0B280000";
    // ID_1 readable in a session only: a BLE lock can't read it.
    private static final String REFUSED_KEY = "0104000411223344" + "0B280000";

    @Test
    public void run() throws JSONException {
        // setup() takes the activity through its create, start and resume callbacks, so the
        // activity and its application are ready before they are used.
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DoorLock.preparePhone(activity.getApplication());
        DoorLock.inBleRange(activity.getApplication(), "00:11:22:33:44:55", "0100", false, -40);

        SaltoPlugin plugin = new SaltoPlugin();
        // The plugin gets the activity built above through this object's getActivity.
        plugin.cordova = new CordovaInterface() {
            @Override
            public Activity getActivity() {
                return activity;
            }
        };
        execute(plugin, "coolMethod", "hello");
        execute(plugin, "coolMethod", "");
        // The key text travels as the _sMessage field of a JSON object turned into text; the two
        // keys differ only in their second byte.
        execute(plugin, "openDoor", new JSONObject().put("_sMessage", GRANTED_KEY).toString());
        execute(plugin, "openDoor", new JSONObject().put("_sMessage", REFUSED_KEY).toString());
        // This argument is not a JSON object, and it goes to openDoor just like the two keys.
        execute(plugin, "openDoor", "not json");

        final MobileKey key = new MobileKey(GRANTED_KEY);
        // The retriever ignores keyId, so whatever key id the tap names, it returns the granted
        // key built above.
        JustinHce.setKeyRetriever(new KeyRetriever() {
            @Override
            public MobileKey retrieveKey(String keyId) {
                return key;
            }
        });
        JustinHce.setResultCallback(new KeyResultCallback() {
            @Override
            public void onKeyResult(MobileKey resultKey, String keyId) {
                System.out.println("NFC tap: key " + keyId + ", audits " + ByteUtils.bytesToHex(resultKey.getAudits()));
            }

            @Override
            public void onResult(int responseCode, String keyId) {
                System.out.println("NFC tap: op result " + responseCode + " for key " + keyId);
            }

            @Override
            public void onError(JustinException e, String keyId) {
                System.out.println("NFC tap: " + e.getMessage());
            }
        });
        DoorLock.tap(Robolectric.setupService(JustinHce.class), new byte[]{1, 2, 3, 4, 5, 6, 7, 8});
    }

    private static void execute(SaltoPlugin plugin, String action, String argument) throws JSONException {
        plugin.execute(action, new JSONArray().put(argument), new CallbackContext(action + "(" + argument + ")"));
        // idleFor moves the paused main looper's clock twelve seconds ahead and runs every task
        // due by then, so timeouts posted by one call fire before the next call starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
    }
}
