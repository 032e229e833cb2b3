package com.brivira.messagedigest;

/**
 * SHA-1 on the HSM: hash type 2, 20-byte digest.
 */
public class BriviraSHA1MessageDigest extends BriviraMessageDigest {

	public BriviraSHA1MessageDigest() {
		super(2, 20);
	}

}
