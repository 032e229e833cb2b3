/*
 * Base for symmetric key-generation specs. It adds a key size, and in its deprecated constructors
 * an IV, to the label and flags of the parent spec. Each subclass supplies its allowed sizes and
 * the size check, and every constructor routes the size through setKeySize, so a built object
 * holds a size its subclass accepted.
 */
package com.brivira.key.parameter;

import com.brivira.utils.MessageUtil;

import java.security.InvalidAlgorithmParameterException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class BriviraSymmetricKeyGenParameterSpec extends BriviraKeyGenAlgorithmParameterSpec {

    private static Logger logger = LogManager.getLogger("BriviraSymmetricKeyGenParameterSpec");
    private int keySize;
    private byte[] iv;

    protected BriviraSymmetricKeyGenParameterSpec(int keySize, String label, boolean extractable, boolean persistant)
            throws InvalidAlgorithmParameterException {
        super(label, extractable, persistant);
        setKeySize(keySize);
    }

    @Deprecated
    protected BriviraSymmetricKeyGenParameterSpec(int keySize, int ivSize) throws InvalidAlgorithmParameterException {
        super(BriviraKeyGenAlgorithmParameterSpec.generateLabel(null, "aes"), false, false);
        setKeySize(keySize);
        setIv(generateIV(ivSize));
    }

    @Deprecated
    protected BriviraSymmetricKeyGenParameterSpec(int keySize, int ivSize, byte[] iv, String label, boolean extractable, boolean persistant)
            throws InvalidAlgorithmParameterException {
        super(label, extractable, persistant);
        setKeySize(keySize);
        // A null IV, or one whose length differs from ivSize, is rejected before anything is
        // stored.
        if (iv == null || iv.length != ivSize) {
            throw new InvalidAlgorithmParameterException(MessageUtil.getError("WRONG_IV_SIZE", ivSize));
        }
        setIv(iv);
    }

    @Deprecated
    protected BriviraSymmetricKeyGenParameterSpec(int keySize, int ivSize, String label, boolean extractable, boolean persistant)
            throws InvalidAlgorithmParameterException {
        super(label, extractable, persistant);
        setKeySize(keySize);
        setIv(generateIV(ivSize));
    }

    public int getKeySize() {
        return keySize;
    }

    public void setKeySize(int keySize) throws InvalidAlgorithmParameterException {
        // The check runs before the assignment, so when it throws the previous size stays in
        // place.
        checkKeySize(keySize);
        this.keySize = keySize;
    }

    @Deprecated
    public byte[] getIv() {
        // Hands out a copy, so changing the returned array leaves the stored IV unchanged.
        return iv == null ? null : iv.clone();
    }

    @Deprecated
    private void setIv(byte[] iv) {
        // A null argument leaves the field as it was; otherwise the spec keeps its own copy of the
        // bytes.
        if (iv != null) {
            this.iv = new byte[iv.length];
            System.arraycopy(iv, 0, this.iv, 0, iv.length);
        }
    }

    protected abstract int[] getSupportedKeySizes();

    protected abstract void throwKeySizeError() throws InvalidAlgorithmParameterException;

    protected abstract void checkKeySize(int keySize) throws InvalidAlgorithmParameterException;

}
