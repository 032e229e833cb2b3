package com.brivira.key;

import com.brivira.cfm2.CFM2Exception;
import com.brivira.cfm2.Util;

import java.math.BigInteger;
import java.nio.BufferUnderflowException;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.Arrays;

import javax.crypto.BadPaddingException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Logger;

/**
 * This provides an implementation of java.security.interfaces.RSAPrivateCrtKey
 * interface.
 *
 */
public class BriviraRSAPrivateKey extends BriviraRSAKey implements
		RSAPrivateCrtKey {

        /** Serial version UID */
        private static final long serialVersionUID = 1L;
        /** Private logger instance */
	private static Logger logger = (Logger) LogManager.getLogger(
			"BriviraRSAPrivateKey");
	/** private exponent */
	private BigInteger m_privateExponent;
	/** public exponent */
	private BigInteger m_publicExponent;

    /** The m prime_p */
    private BigInteger m_primeP;

    /** The m prime_q */
    private BigInteger m_primeQ;
    /** The m exponent_p */
    private BigInteger m_exponentP;

    /** The m exponent_q */
    private BigInteger m_exponentQ;
    /** The m coefficient */
    private BigInteger m_coefficient;

    /** The m modulus_size */
    private int m_modulusBytes;
    /** The m p_size */
    private int m_crtBytes;
    /** Flag whether key components have been extracted */
    private boolean m_componentsExtracted;

    /**
     * Enumeration of RSA private key components
     */
    private enum Components {
        primeP,
        primeQ,
        primeExponentP,
        primeExponentQ,
        crtCoefficient,
        privateExponent,
        publicExponent
    }

    /**
     * Constructor
     *
     * @param handle  Handle to identify key
     * @param attributes The attributes of this key.
     */
    public BriviraRSAPrivateKey(long handle, BriviraKeyAttributes attributes) {
        // The public exponent comes from the attributes, not from an export of the key.
        super(attributes.getModulus(), handle, attributes.getLabel(), attributes.isExtractable(), attributes.isPersistent());
        m_publicExponent = attributes.getPublicExponent();
        // Initially, encoded components are not extracted
        m_componentsExtracted = false;
    }

    /**
     * Gets the key format.
     *
	 * @return the format
	 */
        @Override
	public String getFormat() {
		// Matches getEncoded, which yields null for non-extractable keys.
		if (isExtractable()) {
		    return "PKCS#8";
		}
		return null;
	}

        /**
         * Gets the private exponent.
         *
     * @return the private exponent
     */
        @Override
    public BigInteger getPrivateExponent() {
        // Each component getter exports and parses the whole key again. Nothing is cached between
        // calls.
        return populateKeyComponents(Components.privateExponent);
    }

    /**
     * Gets the public exponent.
     *
     * @return the public exponent
     */
    public BigInteger getPublicExponent() {
        return m_publicExponent;
    }

	/**
	 * prime p getter.
	 *
	 * @return the prime_p
	 */
	public BigInteger getPrimeP() {
        return populateKeyComponents(Components.primeP);
    }

    /**
     * prime q getter.
     *
     * @return the prime_q
     */
    public BigInteger getPrimeQ() {
        return populateKeyComponents(Components.primeQ);
    }

    /**
     * Exponent p getter.
     *
     * @return the exponent_p
     */
    public BigInteger getPrimeExponentP() {
        return populateKeyComponents(Components.primeExponentP);
    }

    /**
     * Exponent q getter.
     *
     * @return the exponent_q
     */
    public BigInteger getPrimeExponentQ() {
        return populateKeyComponents(Components.primeExponentQ);
    }

    /**
     * Coefficient getter.
     *
     * @return the coefficient
     */
    public BigInteger getCrtCoefficient() {
        return populateKeyComponents(Components.crtCoefficient);
    }

    /**
     * Performs buffer byte by byte copy required.
     *
     * @param source                Raw key component data
     * @param destination           It contains final BigInteger data
     * @param soffset               Index to iterate source
     * @param doffset               Index to iterate destination
     * @param len                   Length of bytes to be copied from source
     */
    private static void copyBuffer(byte[] source, byte[] destination, int soffset, int doffset, int len) {

        // No bounds checks. If either range runs past its array, ArrayIndexOutOfBoundsException
        // escapes, because the caller does not catch it.
        int srcIndex = soffset;
        int dstIndex = doffset;

        for (int iter=0; iter<len; iter++) {
            destination[dstIndex] = source[srcIndex];
            srcIndex++; dstIndex++;
        }

    }


    /**
     * Method to populate key components
     *
     * @param componentName       An enum to choose one of the key components
     * @return the requested component, or zero for a key that is not extractable
     * @throws RuntimeException carrying the CFM2Exception when the export or split fails
     */
    private BigInteger populateKeyComponents(Components componentName) {

        // If key is not extractable, we cannot extract components
        if (isExtractable() == false) {
            // A non-extractable key yields zero rather than null or an exception.
            return BigInteger.ZERO;
        }

        BigInteger result = null;
        // Single-element array used as an out-parameter for the modulus size in bytes.
        int[] modulusSize = new int[1];
        byte rawKey[] = null;
        int modulusBytes, crtBytes;

        try {

            // Split the encoded key into its components
            rawKey = Util.getRSAPrivateKeyComponents(Util.exportKey(this), modulusSize);

            modulusBytes = modulusSize[0];
            // CRT components are half the modulus length. For a 2048-bit key, modulusBytes is 256
            // and crtBytes is 128.
            crtBytes = modulusBytes / 2;

            // Offsets with m = modulusBytes and c = crtBytes: private exponent at m, q at 2m, dQ
            // at 2m+c, p at 2m+2c, dP at 2m+3c, coefficient at 2m+4c, public exponent at 2m+5c.
            // With m=256 these are 256, 512, 640, 768, 896, 1024 and 1152. The first m bytes are
            // not read here.
            switch (componentName) {
                case privateExponent: {
                    byte data[] = new byte[modulusBytes];
                    copyBuffer(rawKey, data, modulusBytes, 0, modulusBytes);
                    result = new BigInteger(1, data);
                    break;
                }
                case publicExponent: {
                    byte data[] = new byte[modulusBytes];
                    copyBuffer(rawKey, data, (2 * modulusBytes) + (5 * crtBytes), 0, modulusBytes);
                    result = new BigInteger(1, data);
                    break;
                }
                case primeP: {
                    byte data[] = new byte[crtBytes];
                    copyBuffer(rawKey, data, 2 * modulusBytes + 2 * crtBytes, 0, crtBytes);
                    result = new BigInteger(1, data);
                    break;
                }
                case primeQ: {
                    byte data[] = new byte[crtBytes];
                    copyBuffer(rawKey, data, 2 * modulusBytes, 0, crtBytes);
                    result = new BigInteger(1, data);
                    break;
                }
                case primeExponentP: {
                    byte data[] = new byte[crtBytes];
                    copyBuffer(rawKey, data, 2 * modulusBytes + 3 * crtBytes, 0, crtBytes);
                    result = new BigInteger(1, data);
                    break;
                }
                case primeExponentQ: {
                    byte data[] = new byte[crtBytes];
                    copyBuffer(rawKey, data, 2 * modulusBytes + crtBytes, 0, crtBytes);
                    result = new BigInteger(1, data);
                    break;
                }
                case crtCoefficient: {
                    byte data[] = new byte[crtBytes];
                    copyBuffer(rawKey, data, 2 * modulusBytes + 4 * crtBytes, 0, crtBytes);
                    result = new BigInteger(1, data);
                    break;
                }
                default: {
                    result = BigInteger.ZERO;
                }
            }

        } catch (BufferUnderflowException e1) {
            logger.catching(e1);
        } catch (CFM2Exception | BadPaddingException e1) {
            logger.catching(e1);
            throw new RuntimeException(e1);
        } finally {
            // Clear contents of rawKey
            if (rawKey != null) {
                // Runs on success and on failure, so the raw exported components are always wiped
                // before returning.
                Arrays.fill(rawKey, (byte) 0);
                rawKey = null;
            }
        }

        // Only a BufferUnderflowException leaves no result; zero is returned then
        if (result == null) {
            result = BigInteger.ZERO;
        }

        // Return requested component
        return result;
    }

}
