package com.brivira.key;

import com.brivira.cfm2.Util;

import java.math.BigInteger;
import java.security.interfaces.RSAPublicKey;

/**
 * This provides an implementation of java.security.interfaces.RSAPublicKey
 * interface.
 *
 */
public class BriviraRSAPublicKey extends BriviraRSAKey implements RSAPublicKey {

	/** Serial version UID */
	private static final long serialVersionUID = 1L;
	/** The m_public_exponent. */
	private BigInteger	m_publicExponent;

    /**
     * Instantiates a new brivira rsa public key.
     *
     * @param handle
     *            the handle
	 * @param attributes
	 *            the attributes of this key.
     */
	public BriviraRSAPublicKey(long handle, BriviraKeyAttributes attributes) {
		// Always passes true for extractable. Encoding is still restricted to the public parts by
		// getEncoded below.
		super(attributes.getModulus(), handle, attributes.getLabel(), true, attributes.isPersistent());
			// Requires the public exponent attribute to be present, or getPublicExponent on the
			// attributes throws.
			setPublicExponent(attributes.getPublicExponent());
	}

    /**
     * Gets the key format.
     *
     * @return the format
     */
	public String getFormat() {
		// Always "X.509", matching the encoding built from the modulus and public exponent.
		return "X.509";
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
     * Gets the encoded form of this key, defined in X.509.
     *
     * @return the encoded form or null if the form not supported.
     */
	public byte[] getEncoded() {
		// only allow retrieval of public components
		return Util.getRSAPublicKeyEncoded(getModulus(), getPublicExponent());
	}

	/**
	 * Sets the public exponent
	 * @param publicExponent
	 */
	public void setPublicExponent(BigInteger publicExponent) {
		// Replaces the exponent that getEncoded uses. No value check is made.
		this.m_publicExponent = publicExponent;
	}
}
