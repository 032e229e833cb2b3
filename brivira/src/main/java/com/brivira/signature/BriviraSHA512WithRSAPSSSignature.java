package com.brivira.signature;

/**
 * SHA512withRSAandMGF1: a SHA-512 digest (hash type 5) in an RSA-PSS signature.
 */
public class BriviraSHA512WithRSAPSSSignature extends BriviraRSAPSSSignature {

	public BriviraSHA512WithRSAPSSSignature() {
		super(5);
	}

}
