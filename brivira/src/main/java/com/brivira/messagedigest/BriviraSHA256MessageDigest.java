package com.brivira.messagedigest;

/**
 * SHA-256 on the HSM: hash type 3, 32-byte digest.
 */
public class BriviraSHA256MessageDigest extends BriviraMessageDigest {

	public BriviraSHA256MessageDigest() {
		super(3, 32);
	}

}
