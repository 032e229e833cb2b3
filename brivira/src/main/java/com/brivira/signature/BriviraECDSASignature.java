/*
 * ECDSA signing and verification through native Signatures calls. The key must be a
 * BriviraECPrivateKey to sign and a BriviraECPublicKey to verify. The digest is passed unencoded
 * and resized to the curve prime's byte length before each native call.
 */
package com.brivira.signature;

import com.brivira.cfm2.CFM2Exception;
import com.brivira.cfm2.Signatures;
import com.brivira.key.BriviraECKey;
import com.brivira.key.BriviraECPrivateKey;
import com.brivira.key.BriviraECPublicKey;

import java.security.SignatureException;

class BriviraECDSASignature extends BriviraSignature {

	protected BriviraECDSASignature(int hashType) {
		super(hashType, BriviraECPrivateKey.class, BriviraECPublicKey.class);
	}

	
	
	@Override
	protected byte[] encodeHash(byte[] data) {
		// CFM2 wants just the digest output
		return data;
	}

	/**
	 * Fits the input to the prime length. For example, with primeBytes 32, a 48-byte input keeps
	 * its first 32 bytes. A 20-byte input is copied into the last 20 bytes of a zeroed 32-byte
	 * array, so it is left-padded with zeros.
	 */
	protected byte[] adjustDataBuffer(byte[] input) throws SignatureException {
		
		BriviraECKey ek = (BriviraECKey)getKey();
		
		 int primeBytes = ek.getCurvePrimeBytes();
		 
		 if (input.length != primeBytes) {
			    byte[] tmp = new byte[primeBytes];
			    
                 if (input.length > primeBytes) {
                     // truncate the input
                     System.arraycopy(input,0,tmp,0,primeBytes);
                 } else {
                     System.arraycopy(input,0,tmp,primeBytes-input.length,input.length);
                 }
                 
                 return tmp;
             }
		 
		return input;
	}
	
	@Override
	protected boolean verify(byte[] input, byte[] signature) throws SignatureException {
		try {
			return Signatures.ecdsaVerify(getKey(), adjustDataBuffer(input), signature);
		} catch (CFM2Exception e) {
			
			int status = e.getStatus();
			
			// Only this status is reported as an ordinary failed check. Every other native status
			// becomes a SignatureException.
			if (status == ERR_SIGNATURE_MISMATCH) {
				// this indicates that verification failed
				// for non-fatal reason
				return false;
			}
			
			throw new SignatureException(e);
			
		} catch (Throwable e) {
			// Any other failure, including a key that is not a BriviraECKey, surfaces as
			// SignatureException.
			throw new SignatureException(e);
		}
	}

	@Override
	protected byte[] sign(byte[] input) throws SignatureException {
		try {
			
			return Signatures.ecdsaSign(getKey(), adjustDataBuffer(input));
			
		} catch (CFM2Exception e) {
			throw new SignatureException(e);
		}
	}

}
