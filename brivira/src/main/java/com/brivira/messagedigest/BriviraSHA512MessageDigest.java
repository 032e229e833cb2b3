package com.brivira.messagedigest;

/**
 * SHA-512 on the HSM: hash type 5, 64-byte digest.
 */
public class BriviraSHA512MessageDigest extends BriviraMessageDigest {

	public BriviraSHA512MessageDigest() {
		super(5, 64);
	}

}
