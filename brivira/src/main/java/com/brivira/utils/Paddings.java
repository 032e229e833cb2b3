/*
 * Adds and strips PKCS#5-style padding, where every pad byte holds the pad count and input already
 * aligned gains a whole extra block.
 */
package com.brivira.utils;

import java.util.Arrays;

import javax.crypto.BadPaddingException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Paddings {

	private static final Logger logger = LogManager.getLogger("Paddings");

	public static byte[] padPKCS5(byte[] input, int blockSize) {
		if (input == null) {
			return input;
		}
		int outputlen = SizeUtil.roundup(input.length, blockSize);
		// Example with block size 8: 13 bytes round up to 16, so three bytes of value 3 are
		// appended.
		byte padValue = (byte) (outputlen - input.length);
		int extra = 0;
		// data is already aligned to block size
		// pad blockSize more bytes
		if (padValue == 0) {
			// Example: 16 bytes with block size 8 become 24, ending in eight bytes of 8.
			padValue = (byte) blockSize;
			extra = blockSize;
		}
		byte tmp[] = new byte[outputlen + extra];
		System.arraycopy(input, 0, tmp, 0, input.length);
		Arrays.fill(tmp, input.length, tmp.length, padValue);
		logger.trace("Padded input of {} bytes to {} bytes", input.length,
				tmp.length);
		return tmp;
	}

	public static byte[] unpadPKCS5(byte[] input, int inputOffset, int length,
			int blockSize) throws BadPaddingException {
		if (input == null) {
			return input;
		}

		// The last byte of the range gives the pad count; byte is signed, so values of 0x80 and
		// above are negative and fail the range check.
		byte padValue = input[inputOffset + length - 1];
		int padBytes = padValue;
		if (padValue < 1 || padValue > blockSize) {
			throw new BadPaddingException("Invalid Padding");
		}

		logger.trace("Data has been padded {} bytes", padValue);

		for (int i = inputOffset + length - padBytes; i < inputOffset + length; i++) {
			if (input[i] != padValue) {
				throw new BadPaddingException("Invalid Padding");
			}
		}

		// With length 16 and a last byte of 3, indexes 13 to 15 were checked and a fresh 13-byte
		// copy is returned.
		byte tmp[] = new byte[length - padBytes];
		logger.trace("Unpadded buffer of {} bytes to {} bytes", length,
				tmp.length);
		System.arraycopy(input, inputOffset, tmp, 0, (length - padBytes));
		return tmp;
	}

	public static byte[] unpadPKCS5(byte[] input, int blockSize)
			throws BadPaddingException {
		return unpadPKCS5(input, 0, input.length, blockSize);
	}
}
