package com.brivira.signature;

/**
 * SHA384withECDSA: a SHA-384 digest (hash type 4) signed with ECDSA.
 */
public class BriviraSHA384WithECDSASignature extends BriviraECDSASignature {

	public BriviraSHA384WithECDSASignature() {
		super(4);
	}

}
