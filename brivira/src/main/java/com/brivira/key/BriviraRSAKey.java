package com.brivira.key;

import com.brivira.utils.SizeUtil;

import java.math.BigInteger;
import java.security.interfaces.RSAKey;

/**
* Abstract base class for RSA keys referenced by an HSM handle.
*
*/
@Deprecated
public abstract class BriviraRSAKey extends BriviraKey implements RSAKey {

	
	/**
	 * RSA OID
	 * OBJECT IDENTIFIER ::= {1 2 840 113549 1 1 1}
	 * id-rsaEncryption OBJECT IDENTIFIER ::= { pkcs-1 1 }
	 */
	@Deprecated
	private static final byte[] RSA_OID = new byte[]{0x2A, (byte) 0x86, 0x48, (byte) 0x86,
                (byte) 0xF7, 0x0D, 0x01, 0x01, 0x01};

        /** Serial version UID */
	private static final long serialVersionUID = 1L;

	/** The m modulus. */
	private BigInteger	m_modulus;

    /**
     * Instantiates a new brivira rsa key.
     *
     * @param modulus
     *            the modulus
     * @param handle
     *            the handle
     * @param label
     *            the label
     * @param isExtractable
     *            the is extractable
     * @param isPersistant
     *            the is persistant
     */
	public BriviraRSAKey(BigInteger modulus, long handle, String label,
			boolean isExtractable, boolean isPersistant) {
		// A null modulus throws NullPointerException here, before anything is stored.
		super(SizeUtil.roundup(modulus.bitLength(), 8), handle, label,
				isExtractable, isPersistant, "RSA");
		setModulus(modulus);
	}

    /**
     * Get key algorithm.
     *
     * @return the algorithm of the key.
     */
	public String getAlgorithm() {
		// Always "RSA", whatever algorithm string the base class holds.
		return "RSA";
	}

    /**
     * Gets the modulus.
     *
     * @return the modulus
     */
	public BigInteger getModulus() {
		return m_modulus;
	}

	/**
	 * Sets the modulus
	 */
	public void setModulus(BigInteger modulus) {
		// Does not update the size reported by getSize, which keeps the value computed at
		// construction.
		this.m_modulus = modulus;
	}

	@Deprecated
	public static byte[] getRsaOid() {
		// Returns a copy so that callers cannot alter the shared static array.
		return RSA_OID.clone();
	}
}
