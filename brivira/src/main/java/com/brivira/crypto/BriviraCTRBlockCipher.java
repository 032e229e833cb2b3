/*
 * Base class for CTR ciphers. Both constructors pass their arguments to
 * BriviraSymmetricBlockCipher. setNextIv advances the counter in the current IV by the number of
 * whole blocks processed, so the next call continues the keystream where the last one ended.
 */
package com.brivira.crypto;

import com.brivira.utils.ByteCounter;

import java.util.Arrays;

public abstract class BriviraCTRBlockCipher extends BriviraSymmetricBlockCipher {

	public BriviraCTRBlockCipher(final String algorithm, final String defaultMode, final String defaultPadding,
			final String[] supportedPaddings, final String[] supportedModes, final int[] supportedOpmodes,
			final Class<?>[] specTypes, final int blockSize, final int maxBlocks) {
		super(algorithm, defaultMode, defaultPadding, supportedPaddings, supportedModes, supportedOpmodes, specTypes,
				blockSize, maxBlocks);
	}

	 public BriviraCTRBlockCipher(final String algorithm, final String defaultMode, final String defaultPadding,
	            final String[] supportedPaddings, final String[] supportedModes, final int[] supportedOpmodes,
	            final Class<?>[] specTypes, final int blockSize, final int maxBlocks, final int aadBlockSize,
	            final int aadMaxBlocks) {
	        super(algorithm, defaultMode, defaultPadding, supportedPaddings, supportedModes, supportedOpmodes, specTypes,
	                blockSize, maxBlocks, aadBlockSize, aadMaxBlocks);
	    }
	
	@Override
	protected void setNextIv(final byte[] source) {
		final byte[] iv = this.getCurrentIv();

		// The counter is held in the right most 8 bytes of the IV
		final int counterBytes = 8;

		// Only the last 8 bytes are copied into the counter, so the leading bytes of the IV stay
		// fixed.
		final ByteCounter bc = new ByteCounter(Arrays.copyOfRange(iv,iv.length - counterBytes, iv.length));

		// Advance the counter by the number of whole blocks in the source
		final int numBlocks = source.length / this.getBlockSize();

		bc.addTo(numBlocks);

		// The counter is written back into the last 8 bytes of the same IV array, and the leading
		// bytes are not touched.
		System.arraycopy(bc.toByteArray(), 0, iv, iv.length - counterBytes, counterBytes);

		// false replaces only the current IV and keeps the engine IV from init.
		this.setCurrentIv(iv, false);
	}
}
