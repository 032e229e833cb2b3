/*
 * Adapts RSA key-pair generation to the JCA KeyPairGeneratorSpi contract. The constructor and both
 * initialize overloads each leave a BriviraRSAKeyGenParameterSpec in the spec field.
 * generateKeyPair then hands that spec's size, exponent, labels and flags to
 * Generator.generateRSAKeyPair. A later initialize call replaces the whole spec, and neither
 * overload uses its SecureRandom argument.
 */
package com.brivira.key.generator;

import com.brivira.cfm2.CFM2Exception;
import com.brivira.cfm2.Generator;
import com.brivira.key.parameter.BriviraRSAKeyGenParameterSpec;
import com.brivira.utils.MessageUtil;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <code>BriviraRSAKeyPairGenerator</code> has two overloads.
 *
 * The default one is without parameters.
 *
 * The other takes an <code>RSAKeyGenParameterSpec</code> (see the
 * <code>initialize</code> function)
 *
 * Default keysize = 4096, publicExponent = 65537
 *
 * Random is ignored since the CFM2 function does not take it
 */
public final class BriviraRSAKeyPairGenerator extends KeyPairGeneratorSpi {
	
	private static final Logger logger = LogManager.getLogger("BriviraRSAKeyPairGenerator");

    /**
     * Set by the constructor, so generateKeyPair works even if initialize is never called.
     */
    private BriviraRSAKeyGenParameterSpec spec;

    /**
     * Create with default options (4096 bits)
     */
    public BriviraRSAKeyPairGenerator() {
        super();
        setSpec(4096, null);
    }

    @Override
    public void initialize(int keysize, SecureRandom random) {
        try {
            // A plain size gets public exponent F4 (65537) through setSpec. An
            // IllegalArgumentException from building that spec is rethrown as
            // InvalidParameterException, the unchecked type this overload may throw.
            setSpec(keysize, null);
        } catch (IllegalArgumentException e) {
            logger.catching(e);
            throw new InvalidParameterException(e.getMessage());
        }
    }

    @Override
    public KeyPair generateKeyPair() {
        try {
            return Generator.generateRSAKeyPair(spec.getKeysize(), spec.getPublicExponent(), spec.getPublicKeyLabel(),
                                                spec.getPrivateKeyLabel(), spec.isExtractable(), spec.isPersistent());
        } catch (CFM2Exception e) {
            logger.catching(e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
        // null also fails the instanceof test, so any spec that is not an RSAKeyGenParameterSpec
        // is refused before any state changes.
        if (params == null || !(params instanceof RSAKeyGenParameterSpec)) {
            throw new InvalidAlgorithmParameterException(MessageUtil.getError("RSA_KEYGEN_WRONG_SPEC"));
        }
        try {
            // A standard RSAKeyGenParameterSpec is rebuilt as a Brivira spec that keeps only its
            // key size and public exponent, e.g. (2048, F4) becomes a 2048-bit Brivira spec with
            // exponent 65537. A Brivira spec is stored as given.
            if (!(params instanceof BriviraRSAKeyGenParameterSpec)) {
                RSAKeyGenParameterSpec rs = (RSAKeyGenParameterSpec) params;
                params = new BriviraRSAKeyGenParameterSpec(rs.getKeysize(), rs.getPublicExponent());
            }
            setSpec(0, (BriviraRSAKeyGenParameterSpec) params);
        } catch (Exception e) {
            logger.catching(e);
            throw new InvalidAlgorithmParameterException(e);
        }
    }

    /**
     * With a non-null spec the keysize argument is ignored, which is why the parameter-spec
     * overload passes 0. With null, a new spec of the given size and exponent F4 is built.
     */
    private void setSpec(int keysize, BriviraRSAKeyGenParameterSpec spec) {
        if (spec != null) {
            this.spec = spec;
        } else {
            this.spec = new BriviraRSAKeyGenParameterSpec(keysize, RSAKeyGenParameterSpec.F4);
        }
    }
}
