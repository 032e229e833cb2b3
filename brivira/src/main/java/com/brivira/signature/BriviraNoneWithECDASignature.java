package com.brivira.signature;

import com.brivira.utils.MessageUtil;

import java.security.SignatureException;

public class BriviraNoneWithECDASignature extends BriviraECDSASignature {

	public BriviraNoneWithECDASignature() {
		// -1 means no digest: updates are buffered and the buffered bytes are signed as they are.
		super(-1);
	}

	/**
	 * The limit in bytes is getSize()/8; a size of 256 allows 32 bytes.
	 */
	@Override
	protected int getMaxInputSize() {
		
		// the input size depends on the key size
		
		return getKey().getSize()/8;
	}
	
	@Override
	protected byte[] adjustDataBuffer(byte[] input) throws SignatureException {
		
		// null or empty input cannot be signed without a hash,
		// so throw an exception
		if (input == null || input.length == 0) {
			throw new SignatureException(MessageUtil.getError("ECDSA_NONE_WITH_ECDSA_ZERO_DATA"));
		}
		
		return super.adjustDataBuffer(input);
	}

	
	/**
	 * Buffered bytes pass through unhashed and unencoded, then are fitted to the curve size.
	 */
	@Override
	protected byte[] generateHash(byte[] data) {
		return data;
	}

}
