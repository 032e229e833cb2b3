package com.brivira.messagedigest;

/**
 * SHA-384 on the HSM: hash type 4, 48-byte digest.
 */
public class BriviraSHA384MessageDigest extends BriviraMessageDigest {

	public BriviraSHA384MessageDigest() {
		super(4, 48);
	}

}
