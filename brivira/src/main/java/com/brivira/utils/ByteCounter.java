/*
 * Keeps an unsigned counter of fixed byte width n as a BigInteger, adds to it with wrap-around at
 * 2^(8n), and renders it as exactly n big-endian bytes or lowercase hex.
 */
package com.brivira.utils;

import java.math.BigInteger;

public class ByteCounter {

	private int numberOfBytes;
	private BigInteger value;
	private BigInteger max;

	public ByteCounter(int numberOfBytes) {
		if (numberOfBytes < 1) {
			throw new IllegalArgumentException(
					"Number of bytes must be 1 or greater");
		}
		this.numberOfBytes = numberOfBytes;
		// Zero-filled bytes give an initial value of zero.
		value = new BigInteger(1, new byte[numberOfBytes + 1]);
		setMax(numberOfBytes);
	}

	public ByteCounter(byte bytes[]) {
		if (bytes.length < 1) {
			throw new IllegalArgumentException(
					"Number of bytes must be 1 or greater");
		}
		this.numberOfBytes = bytes.length;
		value = new BigInteger(1, bytes);
		setMax(bytes.length);
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		byte bytes[] = this.toByteArray();
		int start = (bytes.length > this.numberOfBytes) ? 1 : 0;
		for (int i = start; i < bytes.length; i++) {
			sb.append(String.format("%02x", bytes[i]));
		}
		return sb.toString();
	}

	/**
	 * BigInteger.toByteArray adds a sign byte when the top bit is set: with width 2, 0x8000 gives
	 * 00 80 00 and is trimmed to 80 00, while 5 gives 05 and is left-padded to 00 05.
	 */
	public byte[] toByteArray() {
		byte[] bytes = this.getValue().toByteArray();
		byte[] returnBytes = new byte[this.numberOfBytes];
		// Remove any extra byte
		if (bytes.length == (returnBytes.length + 1)) {
			System.arraycopy(bytes, 1, returnBytes, 0, returnBytes.length);
		} else {
			// Shift the bytes to the end of the array but keep it the original
			// size
			if (bytes.length <= this.numberOfBytes) {
				System.arraycopy(bytes, 0, returnBytes, returnBytes.length
						- bytes.length, bytes.length);
			}
		}
		return returnBytes;
	}

	public BigInteger getValue() {
		return value;
	}

	/**
	 * Every byte is 0xFF, so for a width of 2 the ceiling is 65535.
	 */
	private void setMax(int numberOfBytes) {
		byte mxb[] = new byte[numberOfBytes];
		for (int i = 0; i < numberOfBytes; i++) {
			mxb[i] = (byte) -1;
		}
		max = new BigInteger(1, mxb);
	}

	public void addTo(int amount) {

		// Example with width 1: value 250 plus 10 gives 260, which exceeds 255 and becomes 4.
		BigInteger total = this.value.add(BigInteger.valueOf(amount));

		if (total.compareTo(max) <= 0) {
			value = total;
		} else {
			// wrap around past the maximum value, modulo max + 1 for amounts beyond the range
			value = total.mod(max.add(BigInteger.ONE));

		}
	}
}
