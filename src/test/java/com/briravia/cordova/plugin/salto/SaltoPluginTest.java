/*
 * Runs the Cordova plugin under Robolectric against DoorLock test helpers and records every
 * callback answer in order. One test opens a door in BLE range and expects a single success. The
 * other checks the echo action, its refusal of an empty argument, and that an unknown action is
 * not handled. Answers are asynchronous, so the main looper is advanced before checking.
 */
package com.briravia.cordova.plugin.salto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.oblevex.lock.DoorLock;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SaltoPluginTest {

    private final SaltoPlugin plugin = new SaltoPlugin();
    private final List<String> answers = new ArrayList<>();
    /**
     * The fake context writes each answer as "success ..." or "error ...", so a single list
     * comparison checks both the kind and the order of the answers.
     */
    private final CallbackContext callbackContext = new CallbackContext("test") {
        @Override
        public void success(String message) {
            answers.add("success " + message);
        }

        @Override
        public void error(String message) {
            answers.add("error " + message);
        }
    };

    @Before
    public void cordova() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        plugin.cordova = new CordovaInterface() {
            @Override
            public Activity getActivity() {
                return activity;
            }
        };
        // DoorLock.preparePhone runs again before each test, on the application of a freshly built
        // activity.
        DoorLock.preparePhone(activity.getApplication());
    }

    @Test
    public void openDoorAnswersAccessGranted() throws JSONException {
        DoorLock.inBleRange(plugin.cordova.getActivity().getApplication(), "00:11:22:33:44:55", "0100", false, -40);
        String key = new JSONObject().put("_sMessage", "0114000411223344" + "0B280000").toString();

        // execute returns true for a handled action even though the answer has not arrived yet.
        assertEquals(true, plugin.execute("openDoor", new JSONArray().put(key), callbackContext));
        // Running the looper for 12 simulated seconds lets the delayed tasks of the opening run,
        // so the answer is recorded before the assertion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        assertEquals(List.of("success Access granted"), answers);
    }

    @Test
    public void coolMethodEchoesAndRefusesAnEmptyStringAndUnknownActionsAreNotFound() throws JSONException {
        // Both calls answer at once, so their answers appear in call order without running the
        // looper.
        plugin.execute("coolMethod", new JSONArray().put("hello"), callbackContext);
        plugin.execute("coolMethod", new JSONArray().put(""), callbackContext);
        assertEquals(List.of("success hello", "error Expected one non-empty string argument."), answers);
        assertFalse(plugin.execute("closeDoor", new JSONArray(), callbackContext));
    }
}
