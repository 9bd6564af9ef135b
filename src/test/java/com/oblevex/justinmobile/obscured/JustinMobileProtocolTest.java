/*
 * Drives JustinMobileProtocol with hex packets against one shared MobileKey through a fake
 * KeyProvider. The provider records the identifier the protocol selects and returns a chosen key
 * and read/write flag. The tests cover reads with a plain Transport, the open step with
 * OpenCommandTransport, writes with read/write off, and key-text validation. Writes change the
 * shared key in place, so the test checks its tags afterwards.
 */
package com.oblevex.justinmobile.obscured;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import com.oblevex.justinmobile.sdk.model.MobileKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JustinMobileProtocolTest {

    // ID_1 readable without security, ID_2 readable and writable in a session only, ID_10 and ID_11
    // writable in a session.
    private static final String KEY_TEXT = "01140002AABB" + "020C0001CC" + "0A080000" + "0B08000100";
    /**
     * The opening packet sent at the start of each session in the OpenCommandTransport tests.
     */
    private static final byte[] OPEN = ByteUtils.hexToBytes("000102030405060708");

    /**
     * Every provider's getKey returns this key, and writes accepted by the protocol update its
     * tags.
     */
    private final MobileKey key = new MobileKey(KEY_TEXT);
    private String selectedId;

    /**
     * selectKey ignores its argument apart from recording it, and returns the given key (possibly
     * null) and flag.
     */
    private KeyProvider provider(final MobileKey selected, final Boolean rw) {
        return new KeyProvider() {
            @Override
            public MobileKey getKey() {
                return key;
            }

            @Override
            public Pair<MobileKey, Boolean> selectKey(String identifier) {
                selectedId = identifier;
                return new Pair<>(selected, rw);
            }

            @Override
            public void onSessionEnd() {
            }
        };
    }

    /**
     * Converts hex to bytes and back, so expected replies can be written as hex strings.
     */
    private static String send(JustinMobileProtocol protocol, String packet, boolean inSession) {
        return ByteUtils.bytesToHex(protocol.processPacket(ByteUtils.hexToBytes(packet), inSession));
    }

    @Test
    public void transportWithoutOpenReadsTheKeyFromGetKey() {
        JustinMobileProtocol protocol = new JustinMobileProtocol(new Transport() {
        }, provider(null, null));

        // A plain Transport needs no open: reads come from getKey. ID_2, which may only be read in
        // a session, gets 01 outside a session and its value inside one.
        assertEquals("00AABB", send(protocol, "0201", false));
        assertEquals("01", send(protocol, "0202", false));
        assertEquals("00CC", send(protocol, "0202", true));
    }

    @Test
    public void onlyOpenLeavesReadyAndSelectsTheKeyBySessionId() {
        JustinMobileProtocol protocol = new JustinMobileProtocol(new OpenCommandTransport() {
        }, provider(key, true));

        // With OpenCommandTransport, a read before the open is refused even inside a session.
        assertEquals("01", send(protocol, "0201", true));
        assertEquals("00", send(protocol, "000102030405060708", true));
        // The selection identifier is the opening packet without its first byte, followed by the
        // CRC16 of those bytes, all encoded with Base64Codec.
        byte[] crc = Crc16.checksum(ByteUtils.hexToBytes("0102030405060708"));
        assertEquals(Base64Codec.encode(ByteUtils.hexToBytes("0102030405060708" + ByteUtils.bytesToHex(crc))), selectedId);
        assertEquals("00AABB", send(protocol, "0201", true));

        JustinMobileProtocol unknown = new JustinMobileProtocol(new OpenCommandTransport() {
        }, provider(null, true));
        // When the provider has no key for the identifier, the open is answered with 02.
        assertEquals("02", send(unknown, "000102030405060708", true));
    }

    @Test
    public void withReadWriteOffOnlyTheLegacyAuditIsWrittenAndCloseSetsTheResult() {
        JustinMobileProtocol protocol = new JustinMobileProtocol(new OpenCommandTransport() {
        }, provider(key, false));
        send(protocol, ByteUtils.bytesToHex(OPEN), true);
        String audit = "000102030405060708090A0B0C" + "0D0E0F101112131415161718191A1B1C";

        // With read/write off, this first write is refused, while the audit packet after it is
        // accepted and its bytes appear, reframed, in the ID_11 tag.
        assertEquals("02", send(protocol, "030211", true));
        assertEquals("00", send(protocol, "030A" + audit, true));
        assertEquals("00" + "020D000102030405060708090A0B0C" + "01100D0E0F101112131415161718191A1B1C",
                key.getKeyTag(new FileId(FileId.ID_11)).getValueHex());
        // The closing packet then changes the first byte of the ID_11 value from 00 to 2.
        assertEquals("00", send(protocol, "0102", true));
        assertEquals((byte) 2, key.getKeyTag(new FileId(FileId.ID_11)).getValue()[0]);
    }

    @Test
    public void keyTextMustBeHexAndHoldTheAccessData() {
        assertTrue(key.isValid());
        // One non-hex character makes the parse fail, so the key is invalid.
        assertFalse(new MobileKey("0114000ZAABB").isValid());
        // This text holds only the ID_2 part of KEY_TEXT, so it parses but lacks ID_1 and is
        // invalid.
        assertFalse(new MobileKey("020C0001CC").isValid());
    }
}
