package com.brivira.signature;

/**
 * SHA224withRSA: a SHA-224 digest (hash type 6) in a PKCS#1 v1.5 signature.
 */
public class BriviraSHA224WithRSASignature extends BriviraRSASignature {

	public BriviraSHA224WithRSASignature() {
		super(6);
	}

}
