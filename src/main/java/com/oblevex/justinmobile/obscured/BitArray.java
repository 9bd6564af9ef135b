package com.oblevex.justinmobile.obscured;

import com.google.common.primitives.UnsignedInteger;

/**
 * Util class which does bit related operations for Base64 encoding and
 * decoding.
 *
 */
public class BitArray {

	/**
	 * This contains the current position of bit in the data.
	 */
	private int bitPosition;

	/**
	 * holds 8-bit element of data set for encoding and decoding.
	 */
	private int bits[];

	/**
	 * Origin used when calling seek
	 */
	public enum Whence {
		/** The position is set to offset */
		SET,

		/** The position is set to its current value plus offset */
		CUR,

		/** The position is set to the data length in bytes plus offset */
		END
	}

	/**
	 * Constructor
	 * @param data
	 *            data for deciding the number of bits
	 */
	BitArray(byte[] data) {
		// Bytes are widened with sign extension, so negative bytes keep high bits beyond bit 7;
		// the reads below test only bits 0 to 7.
		bits = new int[data.length];
		for (int i = 0; i < data.length; i++) {
			bits[i] = data[i];
		}
		bitPosition = 0;
	}

	public int getBitCapacity() {
		return bits.length * 8;
	}

	public int getBitPosition() {
		return bitPosition;
	}

	/**
	 * Positions are in bits for SET and CUR, but END adds the offset to the length in bytes.
	 */
	public int seek(int offset, Whence wh) {

		switch (wh) {

		case SET:
			bitPosition = offset;
			break;
		case CUR:
			bitPosition += offset;
			break;
		case END:
			bitPosition = bits.length + offset;
			break;
		}

		return bitPosition;
	}

	/**
	 * Reads numbits bits most-significant-first into data starting at bit offset plus the current
	 * position, stopping at capacity; returns the number actually read and advances the position.
	 */
	public int readBits(UnsignedInteger data[], int offset, int numbits) {

		int offset_bit = offset + bitPosition;
		int i = offset_bit; // bit level counter

		UnsignedInteger od = UnsignedInteger.fromIntBits(0), ob =
				UnsignedInteger.fromIntBits(0);
		UnsignedInteger bd = UnsignedInteger.fromIntBits(i >> 3), bb =
				UnsignedInteger.fromIntBits(i - ((i >> 3) << 3));

		while ((i < offset_bit + numbits) && i < getBitCapacity()) {

			if ((((bits[bd.intValue()])) & (1 << (7 - bb.byteValue()))) != 0) {

				data[od.intValue()] =
						UnsignedInteger.fromIntBits(((data[od.intValue()].intValue())
								| (1 << (7 - ob.intValue())))
								& 0xff);
			} else {


				data[od.intValue()] =
						UnsignedInteger.fromIntBits((data[od.intValue()].intValue())
								& (0xff - ((1 << (7 - ob.byteValue()))))
								& 0xff);
			}

			i++;
			if ((bb).intValue() == 7) {
				bb = UnsignedInteger.fromIntBits(0);
				bd = bd.plus(UnsignedInteger.fromIntBits(1));
			} else {
				bb = bb.plus(UnsignedInteger.fromIntBits(1));
			}

			if (ob.intValue() == 7) {
				ob = UnsignedInteger.fromIntBits(0);
				od = od.plus(UnsignedInteger.fromIntBits(1));
			} else {
				ob = ob.plus(UnsignedInteger.fromIntBits(1));
			}
		}

		// A short read at the end of the data gives a count below numbits, which encode uses to
		// detect the tail.
		numbits = i - bitPosition - offset;
		bitPosition = i;

		return numbits;

	}

	/**
	 * Copies numbits bits from data, starting at bit offset, into this array at the current
	 * position, MSB first, silently stopping at capacity.
	 */
	public void writeBits(byte data[], int offset, int numbits) {

		int i = bitPosition;

		UnsignedInteger od = UnsignedInteger.fromIntBits(offset >> 3), ob =
				UnsignedInteger.fromIntBits(offset - ((offset >> 3) << 3)), bd =
				UnsignedInteger.fromIntBits(i >> 3), bb =
				UnsignedInteger.fromIntBits(i - ((i >> 3) << 3));

		while (i < bitPosition + numbits && i < getBitCapacity()) {

			if (((data[od.intValue()]) & (1 << (7 - ob.byteValue()))) != 0) {
				bits[bd.intValue()] =
						(bits[bd.intValue()] | (1 << (7 - bb.byteValue()))) & 0xff;
			} else {
				bits[bd.intValue()] =
						(bits[bd.intValue()] & (0xff - (1 << ((7 - bb.byteValue())))))
								& 0xff;
			}

			i++;
			if (bb.intValue() == 7) {
				bb = UnsignedInteger.fromIntBits(0);
				bd = bd.plus(UnsignedInteger.fromIntBits(1));
			} else {
				bb = bb.plus(UnsignedInteger.fromIntBits(1));
			}

			if (ob.intValue() == 7) {
				ob = UnsignedInteger.fromIntBits(0);
				od = od.plus(UnsignedInteger.fromIntBits(1));
			} else {
				ob = ob.plus(UnsignedInteger.fromIntBits(1));
			}
		}

		bitPosition = i;

	}
}
