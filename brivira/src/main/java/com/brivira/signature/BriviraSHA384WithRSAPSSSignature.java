package com.brivira.signature;

/**
 * SHA384withRSAandMGF1: a SHA-384 digest (hash type 4) in an RSA-PSS signature.
 */
public class BriviraSHA384WithRSAPSSSignature extends BriviraRSAPSSSignature {

	public BriviraSHA384WithRSAPSSSignature() {
		super(4);
	}

}
