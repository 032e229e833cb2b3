/*
 * RSA-PSS signing and verification. The digest from the base class is passed unencoded to native
 * Signatures calls, together with hashType and the modulus length in bytes.
 */
package com.brivira.signature;

import com.brivira.cfm2.CFM2Exception;
import com.brivira.cfm2.Signatures;
import com.brivira.key.BriviraRSAKey;
import com.brivira.utils.SizeUtil;

import java.security.SignatureException;

abstract class BriviraRSAPSSSignature extends BriviraRSASignature {
	
	
	protected BriviraRSAPSSSignature(int hashType) {
		super(hashType);
	}
	
	

	private static final int MAX_SUPPORTED_MSG_LEN = 16000;
	/**
	 * The native status that verify turns into false instead of an exception.
	 */
	final static int ERR_BAD_PKCS_DATA = 27;
	
	@Override
	protected byte[] encodeHash(byte[] data) {
		return data;
	}

	/**
	 * Applies only in buffered mode. When hashType selects a digest, updates stream into it with
	 * no limit.
	 */
	@Override
	protected int getMaxInputSize() {
		return MAX_SUPPORTED_MSG_LEN;
	}
	
	/**
	 * Signature routine through native code
	 */
	@Override
	protected byte[] sign(byte[] input) throws SignatureException {
		BriviraRSAKey crsaKey = getKey();		
		
		// The modulus byte length sizes the signature. For example, a 2048-bit modulus gives a
		// 256-byte output.
		int modulusSize = SizeUtil.roundup(crsaKey.getModulus().bitLength(), 8) / 8;
		
		byte[] output = new byte[modulusSize];
		
		try {
			Signatures.rsaSignPSS(crsaKey, hashType, modulusSize, input, output);
		} catch (CFM2Exception e) {
			throw new SignatureException(e);
		}
		
		return output;
	}

	/**
	 * Verify signature through native code
	 */

	@Override
	protected boolean verify(byte[] input, byte[] signature) throws SignatureException {
		BriviraRSAKey crsaKey = getKey();		
		
		int modulusSize = SizeUtil.roundup(crsaKey.getModulus().bitLength(), 8) / 8;
		
		try {
			return Signatures.rsaVerifyPSS(crsaKey, hashType, modulusSize, input, signature);
		} catch (CFM2Exception e) {
			if (e.getStatus() == ERR_BAD_PKCS_DATA) {
				// verification failure is not a fatal error
				return false;
			}
			
			throw new SignatureException(e);
		}
	}

}
