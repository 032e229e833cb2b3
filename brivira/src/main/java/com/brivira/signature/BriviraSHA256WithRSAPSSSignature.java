package com.brivira.signature;

/**
 * SHA256withRSAandMGF1: a SHA-256 digest (hash type 3) in an RSA-PSS signature.
 */
public class BriviraSHA256WithRSAPSSSignature extends BriviraRSAPSSSignature {

	public BriviraSHA256WithRSAPSSSignature() {
		super(3);
	}

}
