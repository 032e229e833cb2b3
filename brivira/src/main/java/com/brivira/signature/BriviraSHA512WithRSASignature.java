package com.brivira.signature;

/**
 * SHA512withRSA: a SHA-512 digest (hash type 5) in a PKCS#1 v1.5 signature.
 */
public class BriviraSHA512WithRSASignature extends BriviraRSASignature {

	public BriviraSHA512WithRSASignature() {
		super(5);
	}

}
