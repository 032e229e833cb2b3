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
                                 int maxChunkSize) {
        super(algo, mode, paddings,
              supportedPaddings, supportedModes, supportedOpmode,
              supportedAlgorithmSpecs,blockSize, maxChunkSize);
    }

    public BriviraECBBlockCipher(String algo,
                                String mode,
                                String paddings,
                                String[] supportedPaddings,
                                String[] supportedModes,
                                int[] supportedOpmode,
                                Class[] supportedAlgorithmSpecs,
                                int blockSize,
                                int maxChunkSize,
                                int aadBlockSize,
                                int maxAadChunkSize) {
        super(algo, mode, paddings,
              supportedPaddings, supportedModes, supportedOpmode,
              supportedAlgorithmSpecs,blockSize, maxChunkSize, aadBlockSize, maxAadChunkSize);
    }

    protected void setCurrentIv(byte[] iv, boolean resetEngineIv){

    }
}
