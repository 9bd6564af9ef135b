/*
 * Drives the NFC card emulation service with raw APDUs, as a lock's reader would. phone() installs
 * a key retriever that returns the one key field for any id and a result callback that records
 * each call as a string, then creates the service. Tests then tap the service through DoorLock or
 * send APDUs one at a time and compare hex answers. Each answer ends with its ISO 7816 status
 * word, 9000 on success.
 */
package com.oblevex.justinmobile.sdk.hce;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.oblevex.justinmobile.obscured.Base64Codec;
import com.oblevex.justinmobile.obscured.ByteUtils;
import com.oblevex.justinmobile.obscured.Crc16;
import com.oblevex.justinmobile.obscured.FileId;
import com.oblevex.justinmobile.obscured.KeyResultCallback;
import com.oblevex.justinmobile.obscured.KeyRetriever;
import com.oblevex.justinmobile.sdk.exceptions.JustinException;
import com.oblevex.justinmobile.sdk.model.MobileKey;
import com.oblevex.lock.DoorLock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class JustinHceTest {

    private static final byte[] SEED = {1, 2, 3, 4, 5, 6, 7, 8};
    /**
     * SELECT by name of the lock application; its last two bytes, 0100, are the protocol version,
     * as in DoorLock's tap.
     */
    private static final byte[] SELECT_0100 = ByteUtils.hexToBytes("00A4040007F04A4D4C4B0100");

    private final List<String> heard = new ArrayList<>();
    private final MobileKey key = new MobileKey("0104000411223344" + "0B080000");
    private JustinHce card;

    @Before
    public void phone() {
        JustinHce.setKeyRetriever(new KeyRetriever() {
            @Override
            public MobileKey retrieveKey(String keyId) {
                return key;
            }
        });
        JustinHce.setResultCallback(new KeyResultCallback() {
            @Override
            public void onKeyResult(MobileKey resultKey, String keyId) {
                heard.add("key " + keyId);
            }

            @Override
            public void onResult(int responseCode, String keyId) {
                heard.add("result " + responseCode + " " + keyId);
            }

            @Override
            public void onError(JustinException e, String keyId) {
                heard.add("error " + e.getErrorCode());
            }
        });
        card = Robolectric.setupService(JustinHce.class);
    }

    @Test
    public void tapOpensTheDoorAndDeliversTheResult() {
        byte[] crc = Crc16.checksum(SEED);
        // The key id the service reports is the Base64 of the seed followed by the first two bytes
        // Crc16.checksum gives for it.
        String keyId = Base64Codec.encode(ByteUtils.concat(SEED, new byte[]{crc[0], crc[1]}));

        // tap returns 2 when its read of ID_1 gave a value. The audit written back is the tap's
        // lock number 0x4E, then 1 for opened.
        assertEquals(2, DoorLock.tap(card, SEED));
        assertEquals(List.of("key " + keyId, "result 2 " + keyId), heard);
        assertArrayEquals(new byte[]{0x4E, 1}, key.getAudits());
    }

    @Test
    public void selectIsRefusedWithoutKeyRetrieverOrWithAnotherVersion() {
        JustinHce.setKeyRetriever(null);
        // With no retriever, a SELECT of version 0100 answers 6600; a SELECT of version 0200
        // answers 6F00. Neither answer carries data.
        assertEquals("6600", ByteUtils.bytesToHex(card.processCommandApdu(SELECT_0100, null)));
        assertEquals("6F00", ByteUtils.bytesToHex(card.processCommandApdu(ByteUtils.hexToBytes("00A4040007F04A4D4C4B0200"), null)));
    }

    @Test
    public void chainedRequestsAreJoinedAndLongResponsesSplit() {
        // Gives tag ID_1 a value long enough that the read below must be split across GET RESPONSE
        // calls.
        key.updateKeyTag(new MobileKey("0104000A00112233445566778899").getKeyTag(new FileId(FileId.ID_1)));
        assertEquals("9000", transceive("00A4040007F04A4D4C4B0100"));
        // CLA 10 sets the ISO 7816 chaining bit, so each part is held and answered only 9000. With
        // the last, unchained part they join into 4+2+3 = 9 bytes, 00 then 01..08: the OPEN with
        // the seed, answered 00.
        assertEquals("9000", transceive("10C200000400010203"));
        assertEquals("9000", transceive("10C20000020405"));
        assertEquals("009000", transceive("00100000030607" + "08" + "FF"));
        // READ TAG of ID_1 with Le 04: the 11-byte answer is cut to 4 bytes, and 6107 says 7 more
        // wait. Each GET RESPONSE (INS C0) of 4 gives the next part: 4 bytes with 6103, then the
        // last 3 with 9000.
        assertEquals("000011226107", transceive("0010000002" + "0201" + "04"));
        assertEquals("334455666103", transceive("00C0000004"));
        assertEquals("7788999000", transceive("00C0000004"));
        // Lc 82 is 130 bytes: the WRITE TAG header 03 0B and 128 bytes of data, all stored in tag
        // ID_11.
        assertEquals("009000", transceive("0010000082" + "030B" + "AB".repeat(128) + "FF"));
        assertEquals(128, key.getKeyTag(new FileId(FileId.ID_11)).getValue().length);
    }

    /**
     * Sends one APDU given in hex and returns the whole answer in hex, status word included.
     */
    private String transceive(String apdu) {
        return ByteUtils.bytesToHex(card.processCommandApdu(ByteUtils.hexToBytes(apdu), null));
    }
}
