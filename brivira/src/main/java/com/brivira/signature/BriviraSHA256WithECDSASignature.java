package com.brivira.signature;

/**
 * SHA256withECDSA: a SHA-256 digest (hash type 3) signed with ECDSA.
 */
public class BriviraSHA256WithECDSASignature extends BriviraECDSASignature {

	public BriviraSHA256WithECDSASignature() {
		super(3);
	}

}
