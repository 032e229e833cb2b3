/*
 * Shared initialisation for the symmetric key generators. Each engineInit overload ends in
 * setSpec, which leaves a BriviraSymmetricKeyGenParameterSpec in the protected spec field.
 * Subclasses supply the algorithm-specific default spec and error through the abstract methods,
 * and none of the overloads use their SecureRandom argument.
 */
package com.brivira.key.generator;

import com.brivira.key.parameter.BriviraSymmetricKeyGenParameterSpec;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.spec.IvParameterSpec;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The base for Symmetric Key Generator classes (3DES, AES, GENERIC)
 *
 */
abstract class BriviraSymmetricKeyGenerator extends KeyGeneratorSpi {

    Logger logger = LogManager.getLogger("BriviraSymmetricKeyGenerator");
    /**
     * Null until one of the engineInit overloads succeeds.
     */
    protected BriviraSymmetricKeyGenParameterSpec spec;

    protected abstract BriviraSymmetricKeyGenParameterSpec getDefaultSpec(int keySize) throws InvalidAlgorithmParameterException;
    @Deprecated
    protected abstract BriviraSymmetricKeyGenParameterSpec getDefaultSpec(int keySize, IvParameterSpec iv) throws InvalidAlgorithmParameterException;

    @Override
    protected void engineInit(SecureRandom rand) {
        // Exception here is NOT due to invalid parameters passed but because keysize = -1 was set in invalid algorithm object.
        // This should never happen.
        try {
            setSpec(getDefaultSpec(-1));
        } catch (InvalidAlgorithmParameterException e) {
            logger.catching(e);
            throw new RuntimeException("Bug: getDefaultSpec with -1 : " + e.getMessage(), e);
        }
    }

    protected abstract void throwAlgoError() throws InvalidAlgorithmParameterException;

    @Override
    protected void engineInit(AlgorithmParameterSpec spec, SecureRandom rand) throws InvalidAlgorithmParameterException {
        // null also fails this test, so anything other than a Brivira symmetric spec, including
        // null, is routed to the subclass's throwAlgoError.
        if (!(spec instanceof BriviraSymmetricKeyGenParameterSpec)) {
            throwAlgoError();
        }
        setSpec((BriviraSymmetricKeyGenParameterSpec) spec);
    }

    @Override
    protected void engineInit(int size, SecureRandom rand) throws InvalidParameterException {
        BriviraSymmetricKeyGenParameterSpec spec;
        try {
            // The subclass's default spec checks the size. Its checked
            // InvalidAlgorithmParameterException is turned into the unchecked
            // InvalidParameterException because this override declares no checked exception.
            // setSpec runs only on success, so a rejected size keeps the earlier spec.
            spec = getDefaultSpec(size);
        } catch (InvalidAlgorithmParameterException e) {
            logger.catching(e);
            throw new InvalidParameterException(e.getMessage());
        }
        setSpec(spec);
    }

    protected void setSpec(BriviraSymmetricKeyGenParameterSpec spec) {
        this.spec = spec;
    }

    public BriviraSymmetricKeyGenerator() {
    }
}
