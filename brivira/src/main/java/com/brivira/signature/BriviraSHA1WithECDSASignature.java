package com.brivira.signature;

/**
 * SHA1withECDSA: a SHA-1 digest (hash type 2) signed with ECDSA.
 */
public class BriviraSHA1WithECDSASignature extends BriviraECDSASignature {

	public BriviraSHA1WithECDSASignature() {
		super(2);
	}

}
