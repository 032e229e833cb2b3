/*
 * Validates and carries the settings for generating an RSA key pair: the key size and public
 * exponent that the standard parent spec holds, plus a public-key label and a private-key spec
 * with a label and extractable and persistent flags. Each constructor passes the size and exponent
 * to the parent first, then rejects an unsupported size, a null exponent or an even exponent, so a
 * finished object always holds accepted values. The private-key settings live in a separate
 * BriviraKeyGenAlgorithmParameterSpec, and the private-label and flag getters read from it.
 */
package com.brivira.key.parameter;

import com.brivira.utils.MessageUtil;

import java.math.BigInteger;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.Arrays;

/**
 * Algorithm specific parameters for key generation.
 */
public class BriviraRSAKeyGenParameterSpec extends RSAKeyGenParameterSpec {

    /**
     * Must stay in ascending order, because checkKeySize looks sizes up with a binary search.
     */
    private static final int[] SUPPORTED_KEY_SIZES = new int[] { 1024, 2048, 2304, 2560, 2816, 3072, 3328, 3584, 3840, 4096 };

    private BriviraKeyGenAlgorithmParameterSpec spec;
    private String publicKeyLabel;

    @Deprecated
    public static int[] getSupportedKeySizes() {
        // Returns a copy so callers cannot change the list that checkKeySize uses.
        return SUPPORTED_KEY_SIZES.clone();
    }

    /**
     * @see RSAKeyGenParameterSpec#RSAKeyGenParameterSpec(int, BigInteger)
     */
    public BriviraRSAKeyGenParameterSpec(int keysize, BigInteger publicExponent) {
        super(keysize, publicExponent);
        checkKeySize(keysize);
        if (publicExponent == null) {
            throw new IllegalArgumentException(MessageUtil.getError("RSA_NULL_EXPONENT"));
        }
        // For 65537 the remainder is 1 and the exponent is kept; for 4 it is 0 and the constructor
        // throws.
        if (publicExponent.remainder(BigInteger.TWO).equals(BigInteger.ZERO)) {
            throw new IllegalArgumentException(MessageUtil.getError("RSA_EVEN_EXPONENT"));
        }
        // With no labels given, both labels come from generateLabel, and the private key is
        // neither extractable nor persistent.
        setSpec(new BriviraKeyGenAlgorithmParameterSpec(BriviraKeyGenAlgorithmParameterSpec.generateLabel(null, "rsa_private"), false, false));
        setPublicKeyLabel(BriviraKeyGenAlgorithmParameterSpec.generateLabel(null, "rsa_public"));
    }

    public BriviraRSAKeyGenParameterSpec(int keysize, BigInteger publicExponent, String publicKeyLabel, String privateKeyLabel,
            boolean extractable, boolean persistent) {
        super(keysize, publicExponent);
        checkKeySize(keysize);
        if (publicExponent == null) {
            throw new IllegalArgumentException(MessageUtil.getError("RSA_NULL_EXPONENT"));
        }
        if (publicExponent.remainder(BigInteger.TWO).equals(BigInteger.ZERO)) {
            throw new IllegalArgumentException(MessageUtil.getError("RSA_EVEN_EXPONENT"));
        }
        // Labels are checked only after the size and exponent, so an object with several bad
        // arguments reports the size error first.
        if (privateKeyLabel == null || privateKeyLabel.isEmpty()) {
            throw new IllegalArgumentException(MessageUtil.getError("RSA_INVALID_PRIVATE_LABEL"));
        }
        if (publicKeyLabel == null || publicKeyLabel.isEmpty()) {
            throw new IllegalArgumentException(MessageUtil.getError("RSA_INVALID_PUBLIC_LABEL"));
        }
        setSpec(new BriviraKeyGenAlgorithmParameterSpec(privateKeyLabel, extractable, persistent));

        setPublicKeyLabel(publicKeyLabel);

    }

    private void setSpec(BriviraKeyGenAlgorithmParameterSpec spec) {
        this.spec = spec;
    }

    /**
     * @return publickey label.
     */
    public String getPublicKeyLabel() {
        return publicKeyLabel;
    }

    /**
     * @return privatekey label.
     */
    public String getPrivateKeyLabel() {
        return spec.getLabel();
    }

    /**
     * @return True if privateKey is extractable and False private key is not
     *         extractable.
     */
    public boolean isExtractable() {
        return spec.isExtractable();
    }

    /**
     * @return True if the private key is persistent, and false otherwise.
     */
    public boolean isPersistent() {
        return spec.isPersistant();
    }

    private void setPublicKeyLabel(String publicKeyLabel) {
        this.publicKeyLabel = publicKeyLabel;
    }

    /**
     * @throws IllegalArgumentException if the key size is not supported
     */
    private void checkKeySize(int keySize) {
        // binarySearch gives an index of zero or more only for an exact match: 2048 is found at
        // index 1, while 2000 gives a negative value and is rejected.
        if (Arrays.binarySearch(SUPPORTED_KEY_SIZES, keySize) < 0) {
            throw new IllegalArgumentException(MessageUtil.getError("RSA_WRONG_SIZE"));
        }
    }
}
