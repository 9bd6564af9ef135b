/*
 * Checks that an APDU is an ISO 7816-4 SELECT by name and maps the last two bytes of the command
 * to a StackVersion. detectStackVersion catches any exception from parseSelectAid and returns
 * STACK_UNKNOWN, so callers always get a value and never an exception. The enum also supplies the
 * status word to answer the SELECT with.
 */
package com.oblevex.justinmobile.obscured;

import java.util.Arrays;

/**
 * This class validates the incoming stack version in the SELECT command from the Justin Reader.
 */

public class StackVersionDetector {

    private static final byte           CLA_ISO     = (byte) 0x00;
    private static final byte           INS_SELECT  = (byte) 0xA4;

    private Logger log = LoggerFactory.getLogger(StackVersionDetector.class);

    public StackVersion detectStackVersion(byte[] data) {
        StackVersion version;
        try {
            version = parseSelectAid(data);
        } catch (Exception e) {
            log.error("Error determining stack version: " + e.getLocalizedMessage());
            version = StackVersion.STACK_UNKNOWN;
        }
        return version;
    }

    private StackVersion parseSelectAid(byte[] data) {
        // The header must be CLA 00, INS A4, P1 04 (select by name) and P2 00. Any mismatch
        // throws, and detectStackVersion turns that into STACK_UNKNOWN.
        if (data.length < 5) {
            throw new RuntimeException("Invalid ISO-7816-4 packet length");
        } else if (data[0] != CLA_ISO) {
            throw new RuntimeException("Invalid ISO-7816-4 SELECT_AID packet");
        } else if (data[1] != INS_SELECT) {
            throw new RuntimeException("Invalid ISO-7816-4 SELECT_AID packet");
        } else if (data[2] != (byte) 0x04) {
            throw new RuntimeException("Invalid ISO-7816-4 SELECT_AID P1 byte");
        } else if (data[3] != (byte) 0x00) {
            throw new RuntimeException("Invalid ISO-7816-4 SELECT_AID P2 byte");
        }

        // The mask turns the signed byte into 0..255; for example, 0x0A gives 10.
        int lc = data[4] & 0xff;

        if (lc < 1) {
            throw new RuntimeException("Invalid ISO-7816-4 SELECT_AID Lc byte");
        } else if (data.length != lc + 5) {
            throw new RuntimeException("Invalid ISO-7816-4 SELECT_AID packet length");
        }

        byte[] stackVersion = lastTwoBytes(data);
        StackVersion version;
        // STACK_0100 carries "0100", so the command has to end with bytes 01 00.
        if (Arrays.equals(stackVersion, ByteUtils.hexToBytes(StackVersion.STACK_0100.hexCode))) {
            log.debug("Select stack version is 0100");
            version = StackVersion.STACK_0100;
        } else {
            log.debug("Unknown stack version announced: " + ByteUtils.bytesToHex(stackVersion));
            version = StackVersion.STACK_UNKNOWN;
        }
        return version;
    }

    /**
     * parseSelectAid has already ensured at least 5 bytes, so the copy stays in range.
     */
    private byte[] lastTwoBytes(byte[] input) {
        byte[] output = new byte[2];
        System.arraycopy(input, input.length - 2, output, 0, 2);
        return output;
    }

    /**
     * Stack versions that may be announced in the SELECT command.
     * <p>
     * Each version provides the status word to answer the SELECT command with.
     */
    public enum StackVersion {

        /**
         * Detection never compares against this code; this value is only the fallback result.
         */
        STACK_UNKNOWN("FFFF"),
        STACK_0100("0100");

        private final String hexCode;

        StackVersion(String hexCode) {
            this.hexCode = hexCode;
        }

        public byte[] getStatusWord() {
            // 90 00 accepts the SELECT for 0100, and every other version answers 6F 00.
            return (this == STACK_0100) ? new byte[]{(byte) 0x90, 0x00} : new byte[]{(byte) 0x6F, 0x00};
        }
    }

}
