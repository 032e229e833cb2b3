/*
 * Raw RSA signing. The inherited constructor leaves hashType at -1, so input is buffered and
 * handed to the native call unhashed and unencoded.
 */
package com.brivira.signature;

import com.brivira.key.BriviraRSAKey;
import com.brivira.utils.SizeUtil;

public class BriviraNoneWithRSASignature extends BriviraRSASignature {

	
	/**
	 * Allow input up to the modulus size - 11 bytes
	 */
	@Override
	protected int getMaxInputSize() {
		BriviraRSAKey crsaKey = getKey();
		// A 2048-bit modulus gives 256 bytes, so the limit is 245.
		int modLength = SizeUtil.roundup(crsaKey.getModulus().bitLength(), 8)/8;
		return modLength - 11;
	}
	
	@Override
	protected byte[] generateHash(byte[] data) {
		return data;
	}

}
