package com.brivira.signature;

/**
 * SHA384withRSA: a SHA-384 digest (hash type 4) in a PKCS#1 v1.5 signature.
 */
public class BriviraSHA384WithRSASignature extends BriviraRSASignature {

	public BriviraSHA384WithRSASignature() {
		super(4);
	}

}
