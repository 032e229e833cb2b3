/*
 * Carries the options for unwrapping a key: an IV, a label, extractable and persistent flags, and
 * a tag length. The IV array is cloned on the way in and on the way out, so the stored copy and
 * the caller's arrays stay separate, and a null IV stays null. RSA unwrap turns the label and
 * flags into key generation parameters.
 */
package com.brivira.crypto.parameter;

import java.security.spec.AlgorithmParameterSpec;

public class BriviraUnwrapParameterSpec implements AlgorithmParameterSpec {

	private byte[] iv;
	private String label;
	private boolean extractable;
	private boolean persistant;
	private int tagLen;

	public BriviraUnwrapParameterSpec(byte[] iv, String label, boolean extractable, boolean persistant, int tagLength) {
		if (iv != null)
		{
			this.iv = iv.clone();
		}
		else
		{
			this.iv = null;
		}
		this.label = label;
		this.extractable = extractable;
		this.persistant = persistant;
		this.tagLen = tagLength;
	}

	public BriviraUnwrapParameterSpec(byte[] iv, String label, boolean extractable, boolean persistant) {
		if (iv != null)
		{
			this.iv = iv.clone();
		}
		else
		{
			this.iv = null;
		}
		this.label = label;
		this.extractable = extractable;
		this.persistant = persistant;
		// The four-argument form sets the tag length to 0.
		this.tagLen = 0;
	}

	public byte[] getIV() {
		if (iv != null)
			return iv.clone();
		else
			return null;
	}

	public String getLabel() {
		return label;
	}

	public boolean isExtractable() {
		return extractable;
	}

	public boolean isPersistant() {
		return persistant;
	}
	
	public int getTLen() {
	    return tagLen;
	}
}
