package com.brivira.signature;

/**
 * SHA224withECDSA: a SHA-224 digest (hash type 6) signed with ECDSA.
 */
public class BriviraSHA224WithECDSASignature extends BriviraECDSASignature {

	public BriviraSHA224WithECDSASignature() {
		super(6);
	}

}
