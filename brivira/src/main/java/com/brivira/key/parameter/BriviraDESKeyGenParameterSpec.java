/*
 * Describes a 3DES key to generate, accepting only 168- or 192-bit sizes and an 8-byte IV when one
 * is given. The no-argument form picks 192 bits. It and the size-only form get a label like
 * "ck_3DES_" plus a random UUID, with both flags false, while the remaining constructors take a
 * caller label and flags.
 */
package com.brivira.key.parameter;

import com.brivira.utils.MessageUtil;

import java.security.InvalidAlgorithmParameterException;
import java.util.Arrays;

/**
 * This class is used to create a specification for 3DES key generation.
 * Keysize must be either 168 or 192 bits.
 * Length of the IV byte array needs to be 8 (if set)
 */
public class BriviraDESKeyGenParameterSpec extends BriviraSymmetricKeyGenParameterSpec {

    private static final int IV_SIZE = 8;

    public BriviraDESKeyGenParameterSpec() throws InvalidAlgorithmParameterException {
        super(192, BriviraKeyGenAlgorithmParameterSpec.generateLabel(null, "3DES"), false, false);
    }

    public BriviraDESKeyGenParameterSpec(int keySize) throws InvalidAlgorithmParameterException {
        super(keySize, BriviraKeyGenAlgorithmParameterSpec.generateLabel(null, "3DES"), false, false);
    }

    @Deprecated
    public BriviraDESKeyGenParameterSpec(int keySize, byte[] iv, String label, boolean extractable, boolean persistent) throws InvalidAlgorithmParameterException {
        super(keySize, IV_SIZE, iv, label, extractable, persistent);
        // Java requires the super call first, so the IV length is checked only after the base
        // constructor has run. A 16-byte IV, for instance, is rejected with the message built for
        // size 8.
        if (iv.length != IV_SIZE) {
            throw new InvalidAlgorithmParameterException(MessageUtil.getError("WRONG_IV_SIZE", IV_SIZE));
        }
    }

    public BriviraDESKeyGenParameterSpec(int keySize, String label, boolean extractable, boolean persistent) throws InvalidAlgorithmParameterException {
        super(keySize, IV_SIZE, label, extractable, persistent);
    }

    /**
     * Sorted ascending, as the binary search in checkKeySize requires.
     */
    private static final int[] SUPPORTED_KEY_SIZES = {168, 192};

    @Override
    protected int[] getSupportedKeySizes() {
        return SUPPORTED_KEY_SIZES.clone();
    }

    @Override
    protected void throwKeySizeError() throws InvalidAlgorithmParameterException {
        throw new InvalidAlgorithmParameterException(MessageUtil.getError("DES_WRONG_KEY_SIZE"));
    }

    @Override
    protected void checkKeySize(int keySize) throws InvalidAlgorithmParameterException {
        // 168 is found at index 0 and 192 at index 1, while 128 gives -1, so the 3DES size error
        // is thrown.
        if (Arrays.binarySearch(getSupportedKeySizes(), keySize) < 0) {
            throwKeySizeError();
        }
    }
}
