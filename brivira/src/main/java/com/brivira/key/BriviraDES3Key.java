/*
 * Represents a triple-DES secret key known by a device handle. It is sized at 192 bits whichever
 * constructor is used, and reports RAW format only when extractable.
 */
package com.brivira.key;

import javax.crypto.SecretKey;

public class BriviraDES3Key extends BriviraKey implements SecretKey {

	private static final long serialVersionUID = 1L;

	public BriviraDES3Key(long handle, String label, boolean isExtractable, boolean isPersistant)
	{
		super(192, handle, label, isExtractable, isPersistant, "DESede");
		setSize(192);
	}
	
	public BriviraDES3Key(long handle, BriviraKeyAttributes attributes)
	{
		super(192, handle, attributes.getLabel(), attributes.isExtractable(), attributes.isPersistent(), "DESede");
	}

	@Override
	public String getFormat()
	{
		return isExtractable() ? "RAW" : null;
	}
}
