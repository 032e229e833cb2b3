package com.brivira.signature;

/**
 * SHA224withRSAandMGF1: a SHA-224 digest (hash type 6) in an RSA-PSS signature.
 */
public class BriviraSHA224WithRSAPSSSignature extends BriviraRSAPSSSignature {

	public BriviraSHA224WithRSAPSSSignature() {
		super(6);
	}

}
