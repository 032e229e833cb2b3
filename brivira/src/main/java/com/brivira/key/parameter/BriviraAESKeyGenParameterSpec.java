/*
 * Describes an AES key to generate: a key size of 128, 192 or 256 bits, a label, and extractable
 * and persistent flags, with size and label checks reached through the overridden hooks. The
 * no-argument form picks 256 bits. It and the size-only form get a label such as "ck_aes_"
 * followed by a random UUID, with both flags false.
 */
package com.brivira.key.parameter;

import com.brivira.utils.MessageUtil;

import java.security.InvalidAlgorithmParameterException;
import java.util.Arrays;

public class BriviraAESKeyGenParameterSpec extends BriviraSymmetricKeyGenParameterSpec {

    /**
     * AES IV length in bytes, passed to the base class by the deprecated IV constructors.
     */
    private static final int IV_SIZE = 16;

    public BriviraAESKeyGenParameterSpec() throws InvalidAlgorithmParameterException {
        super(256, BriviraKeyGenAlgorithmParameterSpec.generateLabel(null, "aes"), false, false);
    }

    public BriviraAESKeyGenParameterSpec(int size) throws InvalidAlgorithmParameterException {
        super(size, BriviraKeyGenAlgorithmParameterSpec.generateLabel(null, "aes"), false, false);
    }

    @Deprecated
    public BriviraAESKeyGenParameterSpec(byte[] iv, String label, boolean extractable, boolean persistent) throws InvalidAlgorithmParameterException {
        super(256, IV_SIZE, iv, label, extractable, persistent);
    }

    public BriviraAESKeyGenParameterSpec(int keySize, String label, boolean extractable, boolean persistant) throws InvalidAlgorithmParameterException {
        super(keySize, label, extractable, persistant);
    }

    @Deprecated
    public BriviraAESKeyGenParameterSpec(int keySize, byte[] iv, String label, boolean extractable, boolean persistant) throws InvalidAlgorithmParameterException {
        super(keySize, IV_SIZE, iv, label, extractable, persistant);
    }

    /**
     * Must stay sorted ascending because checkKeySize uses binary search.
     */
    private static final int[] SUPPORTED_KEY_SIZES = {128, 192, 256};

    @Override
    protected int[] getSupportedKeySizes() {
        // Returns a copy so callers cannot change the shared static array.
        return SUPPORTED_KEY_SIZES.clone();
    }

    @Override
    protected void throwKeySizeError() throws InvalidAlgorithmParameterException {
        throw new InvalidAlgorithmParameterException(MessageUtil.getError("AES_WRONG_KEY_SIZE"));
    }

    @Override
    protected void checkKeySize(int keySize) throws InvalidAlgorithmParameterException {
        // binarySearch returns a negative value for absent sizes: 192 is found at index 1, while
        // 160 yields -2 and triggers the AES size error.
        if (Arrays.binarySearch(getSupportedKeySizes(), keySize) < 0) {
            throwKeySizeError();
        }
    }
}
