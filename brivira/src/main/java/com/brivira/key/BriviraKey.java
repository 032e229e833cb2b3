package com.brivira.key;

import com.brivira.cfm2.CFM2Exception;
import com.brivira.cfm2.Util;

import java.security.Key;
import java.util.Arrays;

import javax.crypto.BadPaddingException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The Class BriviraKey.
 * Abstract base class for keys referenced by an HSM handle.
 *
 */
public abstract class BriviraKey implements Key {

	/** Private logger instance */
	private static final Logger logger = LogManager.getLogger("BriviraKey");

       /** RSA Key */
       @Deprecated
       public static final int KEY_TYPE_RSA				= 0;

       /** ECDSA Key */
       @Deprecated
       public static final int KEY_TYPE_ECDSA				= 3;

       /** EC Key */
       @Deprecated
       public static final int KEY_TYPE_EC				= 3;

       /** Generic secret Key */
       @Deprecated
       public static final int KEY_TYPE_GENERIC_SECRET	        = 16;

       /** DES3 Key */
       @Deprecated
       public static final int KEY_TYPE_DES3			= 21;

	/** AES Key */
       @Deprecated
	public static final int KEY_TYPE_AES			= 31;

       	/** Serial version UID */
       	private static final long serialVersionUID = 1L;

	/** bit length of key */
	private int	bitlength;
	/** Key handle */
	private long	handle;		/* Handle to obtain the key */

	/** Key label if any */
	private String	label;

    /** Key extractable flag */
	private boolean extractable;

	/** Key permanency */
	private boolean persistent;

    /** Key algorithm */
	private String	algorithm;
	/** Key bytes as retrieved from HSM */
	private byte[] keyBytes;

    /**
     * Instantiates a new brivira key.
     *
     * @param bitlength
     *            the bitlength
     * @param handle
     *            the handle
     * @param label
     *            the label
     * @param extractable
     *            the extractable flag
     * @param persistent
     *            the persistent flag
     * @param algorithm
     *            the key algorithm name
     */
	protected BriviraKey(int bitlength, long handle, String label,
			boolean extractable, boolean persistent, String algorithm) {
		this.handle = handle;
		this.label = label;
		this.extractable = extractable;
		this.persistent = persistent;
		this.algorithm = algorithm;
		this.bitlength = bitlength;
	}

    /**
     * Get key algorithm.
     *
     * @return the algorithm of the key.
     */
	public String getAlgorithm() {
		return algorithm;
	}

    /**
     * Gets the key handle.
     *
     * @return the handle
     */
	public long getHandle() {
		return handle;
	}

    /**
     * Gets the key label.
     *
     * @return the label
     */
	public String getLabel() {
		return label;
	}

    /**
     * Check if the key is extractable.
     * @return a boolean indicating if the key is extractable.
     */
	public boolean isExtractable() {
		return extractable;
	}

    /**
     * Check if the key is persistent.
     * @return a boolean indicating if the key is persistent.
     */
	public boolean isPersistent() {
		return persistent;
	}

    /**
     * Gets the encoded form of the key.
     *
     * @return the encoded form or null if the format is not supported.
     */
	public byte[] getEncoded() {
           // Exports from the HSM only when the key is extractable. Every other path, including a
           // CFM2Exception, ends in the final return null, as the Key contract allows.
           byte[] keyBytes = null;
		if (extractable) {
                      try{
                            keyBytes = Util.exportKey(this);
                            // The clone is made while the return value is evaluated, before the
                            // finally block runs. The caller's copy survives, and only the
                            // exported array is zeroed.
                            return (keyBytes == null ? null : keyBytes.clone());
                      }catch(CFM2Exception e){
                            // Logged only. Control falls through to the trailing return null.
                            logger.catching(e);
                      }catch(BadPaddingException e){
                            //Since this interface expects null as return value in case of
                            //any issues, returning null.
                            logger.catching(e);
                            return null;
                      }finally{
                              if(keyBytes != null){
                                  // Clear byte array contents
                                  Arrays.fill(keyBytes, (byte) 0);
                                  // Clear references
                                  keyBytes = null;
                              }

                      }
		}
		return null;
	}

	/**
	 * Only sets the local flag. Nothing here talks to the HSM.
	 */
	public void setPersistent () {
		this.persistent = true;
	}

    /**
     * Gets the size of the bitlength of the key.
     *
     * @return the size of the bitlength of the key.
     */
	public int getSize() {
		return bitlength;
	}

	/**
	 * Gets the curve NID; only EC keys have one.
	 *
	 * @return -1, the NID of no curve.
	 */
	public int getCurveNId() {
		return -1;
	}

	/**
	 * Set size
	 * @param size
	 */
	public void setSize(int size) {
		// Overwrites the value that getSize reports. Nothing is checked against the handle.
		this.bitlength = size;
	}

    /**
     * The hash code of the key.
     *
     * @return the int
     */
	public int hashCode() {
	      // Keeps only the low 32 bits of the handle. For example, handle 0x100000005L hashes to
	      // 5.
	      return (int) handle;
	}

    /**
     * Clone is not implemented.
     *
     * @return the clone
     * @throws CloneNotSupportedException
     */
	public Object clone() throws CloneNotSupportedException {
			// Always throws. Copies of a key object are not supported.
			throw new CloneNotSupportedException();

	}

	/**
	 * The equals methods compares the handle of supplied key to this key's, as hashCode does
	 */
	public boolean equals(Object rhs) {
		// Requires the exact same runtime class, so keys of two different subclasses never compare
		// equal.
		if ((rhs != null) && getClass().equals(rhs.getClass())) {
			BriviraKey ck = (BriviraKey) rhs;
			// Compares the handles, not the getEncoded() output, which is null for every key that
			// is not extractable.
			return handle == ck.handle;
		}
		return false;
	}
}
