/*
 * Represents a generic secret key known by a device handle, sized in bits from the constructor or
 * from the attributes' byte length times 8. It reports RAW format only when extractable.
 */
package com.brivira.key;

import javax.crypto.SecretKey;

public class BriviraGenericSecretKey extends BriviraKey implements SecretKey {

	private static final long serialVersionUID = 1L;

	public BriviraGenericSecretKey(int size, long handle, String label, boolean isExtractable, boolean isPersistant)
	{
		super(size, handle, label, isExtractable, isPersistant, "GenericSecret");
		setSize(size);
	}


	public BriviraGenericSecretKey(long handle, BriviraKeyAttributes attributes) {
		super(attributes.getValueSize() * 8, handle, attributes.getLabel(), 
				     attributes.isExtractable(), attributes.isPersistent(), "GenericSecret" );
	}

	@Override
	public String getFormat()
	{
		return isExtractable() ? "RAW" : null;
	}

}
