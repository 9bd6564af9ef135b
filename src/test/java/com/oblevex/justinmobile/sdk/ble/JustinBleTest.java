/*
 * Drives BLE lock opening from start to end. DoorLock makes the phone ready and puts a lock in
 * range that advertises and answers over GATT; each test then starts an opening and checks what
 * the callback heard. The callback turns each call into a string in the heard list, so assertions
 * compare the exact sequence and codes. A success carries 2 when the lock's read of tag ID_1 gave
 * a value and 3 when it did not, as DoorLock decides; failures carry the SDK error code.
 */
package com.oblevex.justinmobile.sdk.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.os.Looper;

import com.oblevex.justinmobile.obscured.AuditFieldWriter;
import com.oblevex.justinmobile.sdk.exceptions.JustinException;
import com.oblevex.justinmobile.sdk.model.MobileKey;
import com.oblevex.lock.DoorLock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class JustinBleTest {

    /**
     * The two test keys differ in one digit; the tests expect the lock to grant with GRANTED_KEY
     * and to answer 3 with UNREADABLE_KEY.
     */
    static final String GRANTED_KEY = "0114000411223344" + "0B280000";
    private static final String UNREADABLE_KEY = "0104000411223344" + "0B280000";

    private Application app;
    private final List<String> heard = new ArrayList<>();

    /**
     * Records every callback as a string: "found", "success <op result>" or "failure <error
     * code>".
     */
    private final IJustinBleResultAndDiscoverCallback callback = new IJustinBleResultAndDiscoverCallback() {
        @Override
        public void onPeripheralFound() {
            heard.add("found");
        }

        @Override
        public void onSuccess(int opResult) {
            heard.add("success " + opResult);
        }

        @Override
        public void onFailure(JustinException e) {
            heard.add("failure " + e.getErrorCode());
        }
    };

    @Before
    public void phone() {
        // Each test gets the phone ready before any opening: permissions granted, Bluetooth and
        // location on, and JustinBleService bound.
        app = RuntimeEnvironment.getApplication();
        DoorLock.preparePhone(app);
    }

    /**
     * Starts one opening, then advances the main looper's clock by 12 seconds, running each task
     * posted in that span. These are the lock's advertisement every 100 ms, its delayed connect
     * and each packet it notifies. Returns the shared heard list, so a second call in one test
     * also sees earlier entries unless the list is cleared.
     */
    private List<String> open(MobileKey key) throws JustinException {
        new JustinBle(app).startLockOpening(key, callback);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        return heard;
    }

    @Test
    public void nearestLockOpensAndKeyKeepsTheAudit() throws JustinException {
        DoorLock.inBleRange(app, "00:11:22:33:44:55", "0100", false, -40);
        MobileKey key = new MobileKey(GRANTED_KEY);

        assertEquals(List.of("found", "success 2"), open(key));
        // The audit holds the lock number, which inBleRange takes as the address's hashCode &
        // 0xff, then 1 because the lock granted the opening.
        assertArrayEquals(new byte[]{(byte) ("00:11:22:33:44:55".hashCode() & 0xff), 1}, key.getAudits());
    }

    @Test
    public void secondOpeningWhileOneRunsIsRefusedAndTheFirstGoesOn() throws JustinException {
        DoorLock.inBleRange(app, "00:11:22:33:44:55", "0100", false, -40);
        MobileKey key = new MobileKey(GRANTED_KEY);
        // Started without idling the looper, so this opening is still running when open starts the
        // second one. The refusal 401 is heard first, then the first opening finishes as usual.
        new JustinBle(app).startLockOpening(key, callback);

        assertEquals(List.of("failure 401", "found", "success 2"), open(key));
    }

    @Test
    public void legacyLockOf0200OpensThroughKeyRetriever() throws JustinException {
        // A 0200 lock advertises only the legacy service UUID and wraps each packet as id 1,
        // length, data. The key comes from the retriever instead of being passed in.
        DoorLock.inBleRange(app, "00:11:22:33:44:66", "0200", true, -40);
        new JustinBle(app).startLockOpening(new IJustinBleMobileKeyRetriever() {
            @Override
            public MobileKey retrieve() {
                return new MobileKey(GRANTED_KEY);
            }
        }, callback);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));

        assertEquals(List.of("found", "success 2"), heard);
    }

    @Test
    public void lockThatCannotReadTheKeyRefuses() throws JustinException {
        DoorLock.inBleRange(app, "00:11:22:33:44:55", "0100", false, -40);

        // The lock still reads ID_1 and closes, but with result 3, so this arrives as a success,
        // not a failure.
        assertEquals(List.of("found", "success 3"), open(new MobileKey(UNREADABLE_KEY)));
    }

    @Test
    public void failuresComeWithTheirCodes() throws JustinException {
        DoorLock.inBleRange(app, "00:11:22:33:44:77", "0300", false, -40);
        MobileKey key = new MobileKey(GRANTED_KEY);
        // Audits saved before the opening must be gone after a lock of version 0300 ends it with
        // 412.
        AuditFieldWriter.saveAudits(key, new byte[]{1});
        assertEquals(List.of("found", "failure 412"), open(key));
        assertNull(key.getAudits());
        heard.clear();
        // A string that is not a key fails with 402 before any lock is found.
        assertEquals(List.of("failure 402"), open(new MobileKey("not a key")));
    }

    @Test
    public void noLockInRangeIs410() throws JustinException {
        // Nothing was put in range, so nothing advertises and the opening ends with 410 and no
        // "found".
        assertEquals(List.of("failure 410"), open(new MobileKey(GRANTED_KEY)));
    }

    @Test
    public void bluetoothOffIs405() throws JustinException {
        // Turns the adapter off after phone() turned it on.
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(false);
        assertEquals(List.of("failure 405"), open(new MobileKey(GRANTED_KEY)));
    }
}
