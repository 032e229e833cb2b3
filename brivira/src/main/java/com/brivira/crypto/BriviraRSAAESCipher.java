/*
 * RSA-based key wrapping exposed through the Cipher interface and limited to WRAP_MODE and
 * UNWRAP_MODE. engineInit checks the optional spec, then the mode and key: an RSA public key to
 * wrap, an RSA private key to unwrap. engineWrap and engineUnwrap pass the keys and the selected
 * OAEP padding name to the key utility calls, and unwrapping also passes attributes from a
 * BriviraUnwrapParameterSpec.
 */
package com.brivira.crypto;

import com.brivira.cfm2.CFM2Exception;
import com.brivira.cfm2.Util;
import com.brivira.crypto.parameter.BriviraUnwrapParameterSpec;
import com.brivira.key.BriviraKey;
import com.brivira.key.BriviraRSAPrivateKey;
import com.brivira.key.BriviraRSAPublicKey;
import com.brivira.key.parameter.BriviraKeyGenAlgorithmParameterSpec;
import com.brivira.utils.CryptoId;
import com.brivira.utils.MessageUtil;
import com.brivira.utils.SizeUtil;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

/**
 * RSAAES is implemented as crypto sub class so as to be accessible through Cipher Interface
 */

public class BriviraRSAAESCipher extends BriviraCipher {
    /**
     * Spec types accepted by engineInit; validSpec tests them with isInstance, so subclasses of
     * BriviraUnwrapParameterSpec also pass.
     */
    private Class<?>[] supportedAlgorithmSpecs = new Class<?>[]{BriviraUnwrapParameterSpec.class};

    public BriviraRSAAESCipher() {
        // Only these OAEP padding names are accepted; the chosen one is read back through
        // getPadding when wrapping or unwrapping.
        super("RSAAESWRAP", "ECB", "OAEPPadding",
                new String[]{"OAEPPadding",
                "OAEPWithSHA-1ANDMGF1PADDING",
                "OAEPWithSHA-224ANDMGF1Padding",
                "OAEPWithSHA-256ANDMGF1Padding",
                "OAEPWithSHA-384ANDMGF1Padding",
                "OAEPWithSHA-512ANDMGF1Padding"},
                new String[]{"ECB"},
                new int[]{Cipher.WRAP_MODE, Cipher.UNWRAP_MODE},
                new Class[]{BriviraUnwrapParameterSpec.class},
                1, -1);
    }

    @Override
    protected byte[] processBytes(byte[] in, boolean isFinal) throws CFM2Exception, BadPaddingException {
        return null;
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params,
                              SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
        setLogId(CryptoId.getId());
        // A null spec passes and is stored as null; any other type is rejected before the mode and
        // key checks run.
        if (params != null && !validSpec(params)) {
            throw new InvalidAlgorithmParameterException(
                    MessageUtil.getError("CIPHER_SPEC_WRONG_TYPE", "BriviraUnwrapParameterSpec"));
        }
        setSpec(params);
        engineInit(opmode, key, random);
    }

    @Override
    protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
        // Encrypt and decrypt are refused with an unchecked exception rather than
        // InvalidKeyException.
        if (!(opmode == Cipher.WRAP_MODE || opmode == Cipher.UNWRAP_MODE)) {
            throw new UnsupportedOperationException(MessageUtil.getError("CIPHER_WRAP_UNWRAP_MODE_ONLY"));
        }
        String keyalgo = key.getAlgorithm();
        // The algorithm name is compared ignoring case, so "rsa" passes; a null name is rejected.
        if (keyalgo == null || !keyalgo.equalsIgnoreCase(("RSA"))) {
            throw new InvalidKeyException(MessageUtil.getError("UNSUPPORTED_KEY_TYPE") + String.format("Expected RSA got %s", keyalgo));
        }
        // The key must match the mode: wrapping uses the public key and unwrapping needs the
        // private key.
        if (opmode == Cipher.WRAP_MODE && !(key instanceof RSAPublicKey)) {
            throw new InvalidKeyException(MessageUtil.getError("UNSUPPORTED_KEY_TYPE") + "Expected RSAPublicKey");
        }
        if (opmode == Cipher.UNWRAP_MODE && !(key instanceof RSAPrivateKey)) {
            throw new InvalidKeyException(MessageUtil.getError("UNSUPPORTED_KEY_TYPE") + "Expected RSAPrivateKey");
        }
        initialize(opmode, key);
    }

    /**
     * This wrapping takes no IV, so any IV the base class records is dropped.
     */
    protected void setCurrentIv(byte[] inputIv, boolean resetEngineIv) {
        return;
    }

    private int getModulusSizeInBytes() {
        // The modulus bit length is divided by 8 with integer division and then passed to
        // SizeUtil.roundup with 8; a 2048-bit modulus gives 256 before rounding.
        return SizeUtil.roundup((((RSAKey) getKey()).getModulus().bitLength()) / 8, 8);
    }

    @Override
    protected int engineGetOutputSize(int inputLen) {
        // The output size depends only on the key's modulus, whatever inputLen is.
        return getModulusSizeInBytes();
    }

    @Override
    protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
            throws InvalidKeyException, NoSuchAlgorithmException {
        validateWrappedKey(wrappedKey);
        BriviraKey briviraKey = (BriviraKey) getKey();
        try {
            AlgorithmParameterSpec spec = getSpec();
            BriviraKeyGenAlgorithmParameterSpec keySpec = null;
            // As in GCM unwrapping, attributes come from an unwrap spec if one was given at init;
            // the private key and padding name go to the native unwrap, and its failures become
            // InvalidKeyException.
            if (spec instanceof BriviraUnwrapParameterSpec) {
                BriviraUnwrapParameterSpec unwrapSpec = (BriviraUnwrapParameterSpec) spec;
                keySpec = new BriviraKeyGenAlgorithmParameterSpec(unwrapSpec.getLabel(), unwrapSpec.isExtractable(), unwrapSpec.isPersistant());
            }
            return Util.rsaAesUnwrapKey((BriviraRSAPrivateKey) briviraKey, wrappedKey, wrappedKeyAlgorithm, wrappedKeyType, keySpec, getPadding());
        } catch (CFM2Exception e) {
            throw new InvalidKeyException(e);
        }
    }

    protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
        BriviraKey wkey = (BriviraKey) getKey();
        // The initialised public key wraps the given key, which must be a BriviraKey; native
        // errors become InvalidKeyException.
        if (!(key instanceof BriviraKey)) {
            throw new InvalidKeyException(MessageUtil.getError("NOT_A_BRIVIRA_KEY"));
        }
        try {
            return Util.rsaAesWrapKey((BriviraRSAPublicKey) wkey, (BriviraKey) key, getPadding());
        } catch (CFM2Exception e) {
            throw new InvalidKeyException(e);
        }
    }

    private boolean validSpec(AlgorithmParameterSpec inputSpec) {
        // Returns true at the first listed class that the spec is an instance of.
        for (Class<?> spec : supportedAlgorithmSpecs) {
            if (spec.isInstance(inputSpec)) {
                return true;
            }
        }
        return false;
    }
}
