/*
 * Byte-granular BlockCipherBuffer: block size one, unlimited by default, or capped.
 */
package com.brivira.utils;

public class StreamBuffer extends BlockCipherBuffer {

	public StreamBuffer() {
		super(1, -1);
	}

	public StreamBuffer(int maxInputSize) {
		super(1, maxInputSize);
	}

}
