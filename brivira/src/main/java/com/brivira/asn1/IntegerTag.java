package com.brivira.asn1;

import java.math.BigInteger;

@Deprecated
public class IntegerTag extends Tag {
	private BigInteger value;
	/**
	 * The value as the Parser read it, unsigned or signed as it was set up.
	 */
	public IntegerTag(BigInteger value) {
		this.value = value;
	}
	public BigInteger getValue() {
		return value;
	}
}
