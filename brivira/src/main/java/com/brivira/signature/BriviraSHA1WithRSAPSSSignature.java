package com.brivira.signature;

/**
 * SHA1withRSAandMGF1: a SHA-1 digest (hash type 2) in an RSA-PSS signature.
 */
public class BriviraSHA1WithRSAPSSSignature extends BriviraRSAPSSSignature {

	public BriviraSHA1WithRSAPSSSignature() {
		super(2);
	}

}
