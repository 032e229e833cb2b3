/*
 * Sizing and byte-conversion helpers: rounds counts up to a block multiple, checks an input limit,
 * and turns BigIntegers into unsigned big-endian byte arrays of minimal, fixed or one-byte-larger
 * width.
 */
package com.brivira.utils;

import java.math.BigInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SizeUtil {

	private static Logger logger = LogManager.getLogger("SizeUtil");

	public static int roundup(int number, int bytes) {
		// Only the rounding of BlockCipherBuffer is used here; with block 8, 13 gives 16 and 16
		// stays 16.
		return new BlockCipherBuffer(bytes, -1).roundUpToBlockSize(number);
	}

	public static int roundupnext(int number, int bytes) {
		// Always moves past number, even when it is already aligned: with 8, 16 gives 24 and 13
		// gives 16.
		return number + (bytes - (number % bytes));
	}

	public static void checkInputSize(String label, int inputSize, int maxSize) {
		if (inputSize > maxSize) {
			throw new IllegalArgumentException(MessageUtil.getError(
					"MAX_SIZE_EXCEEDED", label, maxSize, inputSize));
		}
	}

	public static byte[] roundup8(BigInteger bigInt) {
		byte[] out;
		int bits = bigInt.bitLength();
		// Value 0x80 has bitLength 8 and raw bytes 80, giving one byte; zero gives an empty array.
		byte biBytes[] = bigIntToRawBytes(bigInt);
		int bytes = bytesize(bits);
		out = new byte[bytes];
		System.arraycopy(biBytes,
				biBytes.length - out.length, out, 0, out.length);
		return out;
	}

	public static byte[] exactBytes(byte ba[], int size) {
		if (ba.length > size) {
			// strip leading zero bytes so the value fits into size bytes
			int leadingZeros = 0;
			for (int i = 0; i < ba.length; i++) {
				if (ba[i] == 0) {
					leadingZeros++;
				} else {
					break;
				}
			}
			if ((ba.length - leadingZeros) > size) {
				throw new RuntimeException("BUG: buffer too big to convert");
			}
			byte tmp[] = new byte[ba.length - leadingZeros];
			System.arraycopy(ba, leadingZeros, tmp, 0, tmp.length);
			ba = tmp;
		}
		// Example: 00 00 12 34 with size 3 loses two leading zeros and is left-padded to 00 12 34;
		// an array already of the right length is returned as is.
		if (ba.length == size) {
			return ba;
		} else {
			byte tmp[] = new byte[size];
			System.arraycopy(ba, 0, tmp, (tmp.length - ba.length), ba.length);
			return tmp;
		}
	}

	public static int bytesize(int bits) {
		return (bits + 7) / 8;
	}

	public static byte[] roundupnext8(BigInteger bigInt) {
		byte[] out;
		byte bi[] = bigIntToRawBytes(bigInt);
		int bits = bi.length * 8;
		// bits is already a multiple of 8, so this always adds one byte: 0x1234 becomes 00 12 34.
		bits += 8 - (bits % 8);
		int bytes = bits / 8;
		out = new byte[bytes];
		System.arraycopy(bi, 0, out, out.length - bi.length, bi.length);
		return out;
	}

	public static byte[] bigIntToRawBytes(BigInteger value) {
		byte b[] = value.toByteArray();
		// Drops the sign byte BigInteger adds when the top bit is set.
		if (b.length > 0 && b[0] == 0) {
			byte r[] = new byte[b.length - 1];
			System.arraycopy(b, 1, r, 0, r.length);
			b = r;
		}
		return b;
	}

	public static byte[] bigIntToRawBytes(BigInteger value, int size) {
		return exactBytes(bigIntToRawBytes(value), size);
	}
}
