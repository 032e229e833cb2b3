package com.brivira.messagedigest;

/**
 * SHA-224 on the HSM: hash type 6, 28-byte digest.
 */
public class BriviraSHA224MessageDigest extends BriviraMessageDigest {

	public BriviraSHA224MessageDigest() {
		super(6, 28);
	}

}
