package com.brivira.signature;

/**
 * SHA1withRSA: a SHA-1 digest (hash type 2) in a PKCS#1 v1.5 signature.
 */
public class BriviraSHA1WithRSASignature extends BriviraRSASignature {

	public BriviraSHA1WithRSASignature() {
		super(2);
	}

}
