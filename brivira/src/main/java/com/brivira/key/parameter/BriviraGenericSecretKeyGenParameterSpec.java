/*
 * Describes a generic secret key to generate, with any whole size from 1 to 6400 bits. The
 * no-argument form picks 512 bits. Like the size-only form, it gets a label such as
 * "ck_GenericSecret_" plus a random UUID, with both flags false.
 */
package com.brivira.key.parameter;

import com.brivira.utils.MessageUtil;

import java.security.InvalidAlgorithmParameterException;

public class BriviraGenericSecretKeyGenParameterSpec extends BriviraSymmetricKeyGenParameterSpec {

    public BriviraGenericSecretKeyGenParameterSpec() throws InvalidAlgorithmParameterException {
        super(512, BriviraKeyGenAlgorithmParameterSpec.generateLabel(null, "GenericSecret"), false, false);
    }

    public BriviraGenericSecretKeyGenParameterSpec(int size) throws InvalidAlgorithmParameterException {
        super(size, BriviraKeyGenAlgorithmParameterSpec.generateLabel(null, "GenericSecret"), false, false);
    }

    public BriviraGenericSecretKeyGenParameterSpec(int keySize, String label, boolean extractable, boolean persistant) throws InvalidAlgorithmParameterException {
        super(keySize, label, extractable, persistant);
    }

    private static final int[] SUPPORTED_KEY_SIZES = new int[6400];

    @Override
    protected int[] getSupportedKeySizes() {
        // Filled on the first call: element i-1 gets i, so index 0 holds 1 and index 6399 holds
        // 6400. A first element of 1 marks the fill as done.
        if (SUPPORTED_KEY_SIZES[0] != 1) { // The array has not been filled yet
            for (int i = 1; i < 6401; i++) {
                SUPPORTED_KEY_SIZES[i - 1] = i;
            }
        }
        return SUPPORTED_KEY_SIZES.clone();
    }

    @Override
    protected void throwKeySizeError() throws InvalidAlgorithmParameterException {
        throw new InvalidAlgorithmParameterException(MessageUtil.getError("GENERIC_SECRET_WRONG_KEY_SIZE"));
    }

    @Override
    protected void checkKeySize(int keySize) throws InvalidAlgorithmParameterException {
        // A range test gives the same answer as searching the filled array without needing to fill
        // it: 512 passes, while 0 and 6401 fail.
        if (keySize < 1 || keySize > 6400) {
            throwKeySizeError();
        }
    }
}
