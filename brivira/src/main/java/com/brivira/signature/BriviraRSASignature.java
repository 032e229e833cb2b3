/*
 * RSA signing and verification through native Cryptography calls on the key handle. In digest
 * mode, encodeHash wraps the digest in a DER sequence of the algorithm identifier and the digest,
 * and that encoding is what rsaSign signs. Verification recovers the signed bytes with rsaVerify
 * and compares them with the expected encoding.
 */
package com.brivira.signature;

import com.brivira.asn1.Encoder;
import com.brivira.cfm2.CFM2Exception;
import com.brivira.cfm2.Cryptography;
import com.brivira.cfm2.Util;
import com.brivira.key.BriviraRSAKey;
import com.brivira.key.BriviraRSAPrivateKey;
import com.brivira.key.BriviraRSAPublicKey;
import com.brivira.utils.SizeUtil;

import java.security.SignatureException;
import java.util.Arrays;

abstract class BriviraRSASignature extends BriviraSignature {
	
	
	

	/**
	 * Leaves hashType at -1, which selects buffered mode for subclasses such as the raw RSA one.
	 */
	protected BriviraRSASignature() {
		super(BriviraRSAPrivateKey.class, BriviraRSAPublicKey.class);
	}
	
	protected BriviraRSASignature(int hashType) {
		super(hashType, BriviraRSAPrivateKey.class, BriviraRSAPublicKey.class);
	}

	@Override
	protected byte[] sign(byte[] input) throws SignatureException {

		BriviraRSAKey key = getKey();
		// the signature length is the modulus size in bytes
        int modulusSize = SizeUtil.roundup(key.getModulus().bitLength(),8)/8;
        byte[] output = new byte[modulusSize];

        try {
			Cryptography.rsaSign(key.getHandle(),modulusSize,input,output);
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

		BriviraRSAKey key = getKey();
		int modulusSize = SizeUtil.roundup(key.getModulus().bitLength(), 8)/8;
		byte[] resultOut = new byte[modulusSize];
        // Serves as both input and output: it passes in the capacity of resultOut and receives the
        // length actually recovered.
        int[] resultOutLen = new int[1];
		resultOutLen[0] = resultOut.length;

		try {
			
			Cryptography.rsaVerify(key.getHandle(),modulusSize,signature,resultOut,resultOutLen);
			
			// Recovered data longer than the expected input is rejected without comparing any
			// bytes.
			if(resultOutLen[0] > input.length){
				logger.warn("Failed to verify signature input was {} bytes but got out {} bytes of output",input.length,resultOutLen[0]);
				return false;
			}
			
			// Only the recovered bytes are compared, so a shorter recovery fails on the length
			// difference.
			return Arrays.equals(Arrays.copyOfRange(resultOut, 0, resultOutLen[0]), input);

		} catch (CFM2Exception e) {
			
			// Only this status counts as an ordinary mismatch; any other status is rethrown.
			if(e.getStatus() == RET_SIGNATURE_VERIFICATION_FAILED ){
				// this means that verification failed for some reason
				// but this is not an exceptional error
				return false;
			}					
			throw new SignatureException(e);
		}

		
	}

	@Override
	protected byte[] encodeHash(byte[] data) {
	
		// The outer sequence holds the algorithm identifier (the digest OID with NULL parameters)
		// followed by the digest as an octet string.
		return Encoder.encodeSequence(
				
				// first item - Digest Algorithm identifier
				Encoder.encodeSequence(
					Encoder.encodeOid(Util.getMessageDigestOID(hashType)),
						Encoder.encodeNull()
				),
				Encoder.encodeOctectString(data)
		);
	}

	@Override
	protected BriviraRSAKey getKey() {
		
		// Any non-RSA key fails here with a RuntimeException rather than a ClassCastException in a
		// caller.
		if (!(briviraKey instanceof BriviraRSAKey)) {
			throw new RuntimeException("BUG: Got a wrong key type for RSA Signature");
		}
		
		return (BriviraRSAKey)briviraKey;
	}
	
	

	private int logId;
	public int getLogId() {
		return logId;
	}


	public void setLogId(int logId) {
		this.logId = logId;
	}

}
