/*
 * Abstract base for ECB-mode block ciphers: both constructors forward the algorithm, mode,
 * padding, support lists and block limits unchanged to the symmetric block cipher base, the second
 * also passing an AAD block size and limit, and the class discards any IV the base class tries to
 * record.
 */
package com.brivira.crypto;

public abstract class BriviraECBBlockCipher extends BriviraSymmetricBlockCipher {
    public BriviraECBBlockCipher(String algo,
                                 String mode,
                                 String paddings,
                                 String[] supportedPaddings,
                                 String[] supportedModes,
                                 int[] supportedOpmode,
                                 Class[] supportedAlgorithmSpecs,
                                 int blockSize,
                                 int maxBlocks) {
        super(algo, mode, paddings,
              supportedPaddings, supportedModes, supportedOpmode,
              supportedAlgorithmSpecs,blockSize, maxBlocks);
    }

    public BriviraECBBlockCipher(String algo,
                                String mode,
                                String paddings,
                                String[] supportedPaddings,
                                String[] supportedModes,
                                int[] supportedOpmode,
                                Class[] supportedAlgorithmSpecs,
                                int blockSize,
                                int maxBlocks,
                                int aadBlockSize,
                                int aadMaxBlocks) {
        super(algo, mode, paddings,
              supportedPaddings, supportedModes, supportedOpmode,
              supportedAlgorithmSpecs,blockSize, maxBlocks, aadBlockSize, aadMaxBlocks);
    }

    /**
     * ECB chains no blocks, so there is no IV to keep; the empty body means neither the IV nor the
     * reset flag has any effect.
     */
    protected void setCurrentIv(byte[] iv, boolean resetEngineIv){

    }
}
