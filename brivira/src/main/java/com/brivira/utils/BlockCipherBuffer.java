package com.brivira.utils;

import java.io.ByteArrayOutputStream;

/**
 * Holds pending input and, when a limit is set, releases it oldest first in chunks of exactly
 * maxSize bytes.
 */
public class BlockCipherBuffer {
	private ByteArrayOutputStream bos;
	private int maxSize;
	private int blockSize;

	public BlockCipherBuffer(int blockSize, int maxBlocks) {
		this.blockSize = blockSize;
		// A non-positive maxBlocks gives maxSize of zero or less, which turns off the limit checks
		// below, so data only accumulates.
		this.maxSize = blockSize * maxBlocks;
		bos = new ByteArrayOutputStream();
	}

	/**
	 * Returns null unless this call pushes the total past maxSize, and one call releases at most
	 * one chunk. Example: with maxSize 32, 20 bytes buffered and 30 new, it returns the 20 old
	 * bytes plus 12 new ones and keeps 18.
	 */
	public byte[] update(byte input[], int inputOffset, int inputLen) {
		if (input == null) {
			return input;
		}
		if ((inputOffset + inputLen) > input.length) {
			throw new IllegalArgumentException();
		}
		byte buf[] = null;
		// if this data will overflow max size, then clear first max size bytes
		// into
		// separate buffer
		if (maxSize > 0 && (bos.size() + inputLen) > maxSize) {
			// grab first bytes
			byte[] bosBytes = bos.toByteArray();
			bos.reset();
			// store oldest bytes in buf
			buf = new byte[maxSize];
			int bytesToCopy = Math.min(bosBytes.length, maxSize);
			System.arraycopy(bosBytes, 0, buf, 0, bytesToCopy);
			// make up for missing bytes in new input
			int remaining = maxSize - bytesToCopy;
			// append new input bytes if there are missing bytes in newest bytes
			// array
			if (remaining > 0) {
				// Reached only when all buffered bytes fit, so bosBytes.length equals bytesToCopy
				// here.
				System.arraycopy(input, inputOffset, buf, bosBytes.length,
						remaining);
				inputOffset += remaining;
				inputLen -= remaining;
			} else {
				// if there are more newest bytes than maxsize,
				// then store extra newest bytes in the bos
				bos.write(bosBytes, maxSize, bosBytes.length - maxSize);
			}
		}
		// write any new bytes in newest bytes buffer
		if (inputLen != 0) {
			// What is left may exceed maxSize; getOldestBytes drains it chunk by chunk.
			bos.write(input, inputOffset, inputLen);
		}
		return buf;
	}

	public byte[] update(byte b) {
		return update(new byte[] { b });
	}

	public byte[] update(byte input[]) {
		if (input == null) {
			return input;
		}
		return update(input, 0, input.length);
	}

	public int getPaddedSize(int inputSize) {
		int size = bos.size() + inputSize;
		return roundUpToBlockSize(size);
	}

	/**
	 * blockSize must be nonzero. With 16: 20 becomes 32, 32 stays 32, 0 stays 0.
	 */
	public int roundUpToBlockSize(int inputSize) {
		int pad = 0;
		int mod = inputSize % blockSize;
		if (mod > 0) {
			pad = blockSize - mod;
		}
		return inputSize + pad;
	}

	/**
	 * Returns at most maxSize of the oldest bytes and keeps the rest; null when nothing is
	 * buffered.
	 */
	public byte[] getOldestBytes() {
		byte buf[] = bos.toByteArray();
		bos.reset();
		if (maxSize > 0 && buf.length > maxSize) {
			byte[] tmp = new byte[maxSize];
			System.arraycopy(buf, 0, tmp, 0, maxSize);
			int remaining = buf.length - maxSize;
			if (remaining > 0) {
				bos.write(buf, maxSize, remaining);
			}
			buf = tmp;
		}
		return buf.length > 0 ? buf : null;
	}

	public int getSize() {
		return bos.size();
	}

	public int getMax() {
		return maxSize;
	}

}
