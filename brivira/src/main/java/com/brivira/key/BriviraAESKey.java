/*
 * Represents an AES secret key known by a device handle, with its size, label and extractable and
 * persistent flags kept in BriviraKey. It reports RAW format only when it is extractable.
 */
package com.brivira.key;

import javax.crypto.SecretKey;

public class BriviraAESKey extends BriviraKey implements SecretKey
{

	private static final long serialVersionUID = 1L;

	public BriviraAESKey(int size, long handle, String label, boolean isExtractable, boolean isPersistant)
	{
		super(size, handle, label, isExtractable, isPersistant, "AES");
		setSize(size);
	}

	public BriviraAESKey(long handle, BriviraKeyAttributes attributes)
	{
		// The attribute value size is in bytes, so a 32-byte key becomes 256 bits.
		super(attributes.getValueSize() * 8, handle, attributes.getLabel(), attributes.isExtractable(),
			attributes.isPersistent(), "AES");
	}

	@Override
	public String getFormat()
	{
		// A non-extractable key reports a null format.
		return isExtractable() ? "RAW" : null;
	}
}
