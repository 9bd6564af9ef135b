package com.oblevex.justinmobile.obscured;

import com.google.common.primitives.UnsignedInteger;

/**
 * Encoder and decoder for a Base64-like text form over a 62-character alphabet.
 * Utilizes UnsignedInteger from the Guava libraries.
 */
public class Base64Codec {

	/**
	 * Alphabet of the encoding.
	 */
	private static String ALPHABET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

    /**
     * Decode a string into bytes
     *
     * @param input
     *            string to be decoded
     * @return array of decoded bytes
     */
    public static byte[] decode(String input) {

        // Allocates 6 bits per character rounded down to whole bytes, e.g. 5 characters give 30
        // bits and so 3 bytes.
        BitArray array = new BitArray(new byte[input.length() * 6 / 8]);
        if (input.length() < 1) {
            return new byte[0];
        }

        // Any character outside the alphabet makes the whole input decode to an empty array.
        for (int i = 0; i < input.length(); i++) {

            if (!ALPHABET.contains(input.subSequence(i, i + 1))) {
                return new byte[0];
            }
        }

        for (int i = 0; i < input.length(); i++) {

            char ch = input.charAt(i);
            int data = ALPHABET.indexOf(ch);
            if (data == -1) {
                return new byte[0];
            }

            // the last character only carries the bits that are left
            if (i == input.length() - 1) {
                // A final character is only accepted when the bit position is mid-byte and its
                // value fits in the remaining bits; otherwise the result is empty.
                int left = array.getBitPosition() % 8;
                if (left == 0)
                    return new byte[0];
                if (data >> 8 - left > 0) {
                    return new byte[0];
                }

                array.writeBits(new byte[] { (byte) (data << left) }, 0, 8 - left);

                continue;
            }

            // Values 60 and 61 stand for 5-bit groups 11110 and 11111, matching the escape the
            // encoder emits when the top five bits are set.
            if (data == 60) {
                array.writeBits(new byte[] { (byte) 0xf0 }, 0, 5);
            }
            else if (data == 61) {
                array.writeBits(new byte[] { (byte) 0xf8 }, 0, 5);
            }
            else {
                array.writeBits(new byte[] { (byte) data }, 2, 6);
            }
        }

        // Only whole bytes are read back; any trailing partial bits are dropped.
        UnsignedInteger[] inter_data = new UnsignedInteger[array.getBitPosition() / 8];

        for (int i = 0; i < inter_data.length; i++) {
            inter_data[i] = UnsignedInteger.fromIntBits(0);
        }

        array.seek(0, BitArray.Whence.SET);
        array.readBits(inter_data, 0, inter_data.length * 8);
        byte[] result = new byte[inter_data.length];

        for (int i = 0; i < inter_data.length; i++) {
            result[i] = inter_data[i].byteValue();
        }

        return result;
    }

    /**
     * Main Encoding routine. Convert 8 bit input into 6 bit data. Then look up the
     * alphabet to get the character.
     *
     * @param input
     *            array of bytes to be encoded
     * @return encoded string
     */
    public static String encode(byte[] input) {

        StringBuffer output = new StringBuffer();

        BitArray array = new BitArray(input);

        UnsignedInteger[] interbuffer = new UnsignedInteger[1];
        
        int num = 0;
        while (true) {

            interbuffer[0] = UnsignedInteger.fromIntBits(0);
            num = array.readBits(interbuffer, 0, 6);
            if (num != 6)
                break;

            // When the top five bits of a 6-bit group are 11111 or 11110, one character encodes
            // just those five bits and the reader steps back one bit, so the alphabet's 62 symbols
            // cover all 64 six-bit values.
            if (UnsignedInteger.fromIntBits(interbuffer[0].intValue() >> 3).byteValue() == 0x1F) {
                output.append(ALPHABET.charAt(61));
                array.seek(-1, BitArray.Whence.CUR);

                continue;
            }

            if (UnsignedInteger.fromIntBits(interbuffer[0].intValue() >> 3).byteValue() == 0x1E) {
                output.append(ALPHABET.charAt(60));
                array.seek(-1, BitArray.Whence.CUR);

                continue;
            }

            // The group sits in the top six bits of the byte, so shifting right by 2 gives the
            // alphabet index 0 to 59.
            int index = UnsignedInteger.fromIntBits(interbuffer[0].intValue() >> 2).intValue();

            output.append(ALPHABET.charAt(index));
        }

        // Leftover bits under six become one final character whose value is those bits
        // right-aligned.
        if (num != 0) {
            int index = UnsignedInteger.fromIntBits(interbuffer[0].intValue()
                    >> UnsignedInteger.fromIntBits(8 - num).byteValue()).intValue();
            output.append(ALPHABET.charAt(index));
        }

        return output.toString();
    }

}
