package com.brivira.signature;

/**
 * SHA256withRSA: a SHA-256 digest (hash type 3) in a PKCS#1 v1.5 signature.
 */
public class BriviraSHA256WithRSASignature extends BriviraRSASignature {

	public BriviraSHA256WithRSASignature() {
		super(3);
	}

}
