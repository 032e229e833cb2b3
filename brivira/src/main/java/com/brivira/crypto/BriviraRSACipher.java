/*
 * Implements RSA encryption, decryption, key wrapping and unwrapping on top of BriviraCipher, with
 * the padding name choosing the path: names starting with "OAEP" go to the PKCS#1 v2.2 calls with
 * a hash type, "NoPadding" goes to raw modular exponentiation, and anything else goes to PKCS#1
 * v1.5. processBytes checks the input against getMaxInputSize and then hands it to process, which
 * calls the matching Cryptography method with the key and a modulus-sized buffer. All sizes come
 * from the modulus of the current key, so a key must be set before any sizing or processing call.
 * Wrapping and unwrapping skip process and go through Util with the padding name.
 */
package com.brivira.crypto;

import com.brivira.cfm2.CFM2Exception;
import com.brivira.cfm2.Cryptography;
import com.brivira.cfm2.Util;
import com.brivira.crypto.parameter.BriviraUnwrapParameterSpec;
import com.brivira.key.BriviraKey;
import com.brivira.key.BriviraRSAPrivateKey;
import com.brivira.key.BriviraRSAPublicKey;
import com.brivira.key.parameter.BriviraKeyGenAlgorithmParameterSpec;
import com.brivira.utils.MessageUtil;
import com.brivira.utils.SizeUtil;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAKey;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

public class BriviraRSACipher extends BriviraCipher {

	/**
	 * The default is ECB with PKCS1Padding, and ECB is the only mode. The four opmodes cover
	 * encrypt, decrypt, wrap and unwrap, and BriviraUnwrapParameterSpec is the only accepted
	 * parameter type.
	 */
	public BriviraRSACipher() {
		super("RSA",
				"ECB",
				"PKCS1Padding",
				new String[] {"NoPadding","PKCS1Padding",
							  "OAEPPadding",
							  "OAEPWithSHA-1ANDMGF1PADDING",
							  "OAEPWithSHA-224ANDMGF1Padding",
							  "OAEPWithSHA-256ANDMGF1Padding",
							  "OAEPWithSHA-384ANDMGF1Padding",
							  "OAEPWithSHA-512ANDMGF1Padding"			  
				},
				new String[] {"ECB"},
				new int[] {Cipher.ENCRYPT_MODE, Cipher.DECRYPT_MODE, Cipher.WRAP_MODE, Cipher.UNWRAP_MODE},
				new Class<?>[] {BriviraUnwrapParameterSpec.class}, 1, -1);
	}

	/**
	 * Returns the largest input for one call from the modulus size k in bytes. OAEP allows k -
	 * 2*hLen - 2: a 256-byte modulus with a 32-byte hash gives 256 - 64 - 2 = 190. NoPadding
	 * allows k, and PKCS#1 v1.5 allows k - 11, which is 245 for 256 bytes. Every opmode other than
	 * encrypt allows k.
	 */
	private int getMaxInputSize() {
		if (getOpmode() == Cipher.ENCRYPT_MODE) {
			if (isOaep()) {
				int hLen = Util.getHashLen(getHashType());
				return getModulusSizeInBytes() - 2*hLen - 2 ;
			}
			if (isModexp())
				return getModulusSizeInBytes();
			return getModulusSizeInBytes() - 11;
		} else {
			return getModulusSizeInBytes();
		}

	}
	
	/**
	 * RSA in ECB keeps no IV, so nothing is stored.
	 */
	@Override
	protected void setCurrentIv(byte[] iv, boolean resetEngineIv) {
	}

	@Override
	protected byte[] processBytes(byte[] input, boolean isFinal) throws CFM2Exception, BadPaddingException {
		RSAKey key = (RSAKey)getKey();
		int modulusBytes = getModulusSizeInBytes();

			
		// Oversized input is rejected by SizeUtil before any device call.
		SizeUtil.checkInputSize(getClass().getName(), input.length, getMaxInputSize());

		// For NoPadding the input is read as an unsigned big-endian integer, and a compareTo
		// result of 1 against the modulus stops it before the device call.
		if (isModexp()) {
			BigInteger msg = new BigInteger(1, input);
			if (msg.compareTo(key.getModulus()) == 1) {
				throw new BadPaddingException("Message is larger than modulus");
			}
		}
		return process((BriviraKey)key, input, modulusBytes);

		
	}
	
	/**
	 * process input byte[] to create output byte[]
	 */
	private byte[] process(BriviraKey key, byte[] input, int modulusBytes) throws CFM2Exception {
		
			// The buffer always has the full modulus length. Encryption returns it as is, while
			// decryption copies out only the first outputlen[0] bytes.
			byte[] output = new byte[modulusBytes];
			
			int hashType = getHashType();
			
			if (getOpmode() == Cipher.ENCRYPT_MODE) { 
				if(isOaep()) {
					Cryptography.pkcs1v22Enc(key.getHandle(), modulusBytes, hashType, input, output);
				} else if(isModexp()) {
					Cryptography.modExpEnc(key, modulusBytes, input, output);
				} else {
					Cryptography.pkcs1v15Enc(key.getHandle(), modulusBytes, input, output);
				}
			} else if (getOpmode() == Cipher.DECRYPT_MODE) {
				// The Cryptography decrypt calls report the recovered plaintext length through
				// this one-element array. The modexp path sets it to the full buffer because raw
				// RSA removes nothing.
				int[] outputlen = new int[1];
				if (isOaep()) {
					Cryptography.pkcs1v22Dec(key.getHandle(), modulusBytes, hashType, input, output, outputlen);
				} else if (isModexp()) {
					Cryptography.modExpDec(key, modulusBytes, input, output);
					outputlen[0] = output.length;
				} else {
					Cryptography.pkcs1v15Dec(key.getHandle(), modulusBytes, input, output, outputlen);
				}
			
				// For example, a 256-byte modulus that decrypts a 20-byte PKCS#1 message returns a
				// 20-byte array.
				byte[] tmp = new byte[outputlen[0]];
				System.arraycopy(output, 0, tmp, 0, tmp.length);
				output = tmp;
			}
			
		return output;
	}
	
	private boolean isOaep() {
		// This is a case-insensitive prefix test, so every OAEP name in the supported list counts,
		// including plain OAEPPadding.
		return getPadding().toLowerCase().startsWith("oaep");
	}
	
	private boolean isModexp() {
		return getPadding().equalsIgnoreCase("nopadding");
	}
	
	/**
	 * Maps the OAEP padding name, case-insensitively, to the numeric hash type that the
	 * Cryptography and Util calls take. Plain OAEPPadding gets the same value as the SHA-1 name,
	 * and any non-OAEP padding gives 0.
	 */
	private int getHashType() {
		int p = 0;
		String padding = getPadding();
		if (padding.equalsIgnoreCase("OAEPPadding"))
			p = 2;
		else if (padding.equalsIgnoreCase("OAEPWithSHA-1ANDMGF1PADDING"))
			p = 2; // SHA1
		else if (padding.equalsIgnoreCase("OAEPWithSHA-256ANDMGF1Padding"))
			p = 3; // SHA256
		else if (padding.equalsIgnoreCase("OAEPWithSHA-224ANDMGF1Padding"))
			p = 6; // SHA224
		else if (padding.equalsIgnoreCase("OAEPWithSHA-384ANDMGF1Padding"))
			p = 4; // SHA384
		else if (padding.equalsIgnoreCase("OAEPWithSHA-512ANDMGF1Padding"))
			p = 5; // SHA512
		
		return p;
	}

	private int getModulusSizeInBytes() {
		// Gives the modulus length in bytes from bitLength/8, passed through SizeUtil.roundup with
		// 8; a 2048-bit modulus gives 256.
		return SizeUtil.roundup(((RSAKey)getKey()).getModulus().bitLength()/8, 8);
	}
	
	@Override
	protected int engineGetOutputSize(int inputLen) {
		// No output is longer than one modulus, so inputLen is not consulted.
		return getModulusSizeInBytes();
	}
	
	
	@Override
	protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
			throws InvalidKeyException, NoSuchAlgorithmException {
		
		validateWrappedKey(wrappedKey);
		
		Key key = null;
		BriviraKey briviraKey = (BriviraKey) getKey();
		try {
			AlgorithmParameterSpec spec = getSpec();
			BriviraKeyGenAlgorithmParameterSpec keyGenSpec = null;
			// Without a BriviraUnwrapParameterSpec, keyGenSpec stays null and is passed on as null.
			if (spec instanceof BriviraUnwrapParameterSpec)
			{
				BriviraUnwrapParameterSpec unwrapSpec = (BriviraUnwrapParameterSpec) spec;
				// The label and the extractable and persistent flags of the spec become the
				// attributes of the unwrapped key.
				keyGenSpec = new BriviraKeyGenAlgorithmParameterSpec(unwrapSpec.getLabel(),
		                unwrapSpec.isExtractable(), unwrapSpec.isPersistant());			
				
			}
			// The cipher key must be a BriviraRSAPrivateKey, otherwise this cast throws
			// ClassCastException.
			key = Util.rsaUnwrapKey((BriviraRSAPrivateKey) briviraKey,
					wrappedKey, wrappedKeyAlgorithm, wrappedKeyType, keyGenSpec, getPadding());
		
		} catch (CFM2Exception e)
		{
			// Device errors surface as InvalidKeyException, keeping to the checked exceptions
			// engineUnwrap declares.
			throw new InvalidKeyException(e);
		}		
		
		return key;
	}



	@Override
	protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
		BriviraKey wkey = (BriviraKey) getKey();
		// The key to wrap is checked before any cast, so a foreign key gives InvalidKeyException
		// rather than ClassCastException.
		if (!(key instanceof BriviraKey)) {
			throw new InvalidKeyException(MessageUtil.getError("NOT_A_BRIVIRA_KEY"));
		}
		try {
			// Wrapping requires a BriviraRSAPublicKey as the cipher key and a BriviraKey as the key
			// being wrapped.
			return Util.rsaWrapKey((BriviraRSAPublicKey) wkey, (BriviraKey) key, getPadding());
		} catch (CFM2Exception e) {
			// CFM2Exception is rethrown as InvalidKeyException, so callers see only the checked
			// exceptions engineWrap declares.
			throw new InvalidKeyException(e);
		}

	}

}
