/*
 * Base class for CBC ciphers. Both constructors pass their arguments straight to
 * BriviraSymmetricBlockCipher, one of them with AAD block limits. setNextIv carries chaining
 * across calls: it takes the last block of the given bytes as the next IV.
 */
package com.brivira.crypto;

public abstract class BriviraCBCBlockCipher extends BriviraSymmetricBlockCipher {
    public BriviraCBCBlockCipher(final String algorithm, final String defaultMode, final String defaultPadding,
            final String[] supportedPaddings, final String[] supportedModes, final int[] supportedOpmodes,
            final Class<?>[] specTypes, final int blockSize, final int maxBlocks) {
        super(algorithm, defaultMode, defaultPadding, supportedPaddings, supportedModes, supportedOpmodes, specTypes,
                blockSize, maxBlocks);
    }

    public BriviraCBCBlockCipher(final String algorithm, final String defaultMode, final String defaultPadding,
            final String[] supportedPaddings, final String[] supportedModes, final int[] supportedOpmodes,
            final Class<?>[] specTypes, final int blockSize, final int maxBlocks, final int aadBlockSize,
            final int aadMaxBlocks) {
        super(algorithm, defaultMode, defaultPadding, supportedPaddings, supportedModes, supportedOpmodes, specTypes,
                blockSize, maxBlocks, aadBlockSize, aadMaxBlocks);
    }

    @Override
    protected void setNextIv(final byte[] source) {
        // The IV is one block long, so its size is taken from the block size, for example 16 for
        // AES.
        final int ivSize = this.getBlockSize();
        final byte[] iv = new byte[ivSize];
        // The IV changes only if the source holds at least one whole block. For example, a 48-byte
        // source with 16-byte blocks gives bytes 32 to 47 as the IV, and a 10-byte source leaves
        // the IV as it is. false keeps the engine IV unchanged.
        if (source.length >= ivSize) {
            System.arraycopy(source, source.length - ivSize, iv, 0, ivSize);
            this.setCurrentIv(iv, false);
        }
    }
}
