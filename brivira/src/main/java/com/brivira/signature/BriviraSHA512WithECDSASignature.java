package com.brivira.signature;

/**
 * SHA512withECDSA: a SHA-512 digest (hash type 5) signed with ECDSA.
 */
public class BriviraSHA512WithECDSASignature extends BriviraECDSASignature {

	public BriviraSHA512WithECDSASignature() {
		super(5);
	}

}
