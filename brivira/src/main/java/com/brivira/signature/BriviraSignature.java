package com.brivira.signature;

import com.brivira.cfm2.ImportKey;
import com.brivira.cfm2.Util;
import com.brivira.key.BriviraKey;
import com.brivira.provider.BriviraProvider;
import com.brivira.utils.MessageUtil;
import com.brivira.utils.StreamBuffer;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.spec.AlgorithmParameterSpec;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * With hashType -1, updates are buffered up to getMaxInputSize() and handled at the end. Otherwise
 * they stream into a MessageDigest from the installed BriviraProvider. Subclasses supply the
 * encoding and the native sign or verify. Cloning and parameters are unsupported.
 */
public abstract class BriviraSignature extends SignatureSpi  {
	
	protected static final Logger logger = LogManager.getLogger("BriviraSignature");
	
	/**
	 * Native status codes that mean a signature did not verify, not a failure.
	 */
	protected static final int RET_SIGNATURE_VERIFICATION_FAILED = 239;
	protected static final int ERR_SIGNATURE_MISMATCH = 64;

	
	/**
	 * encodes the digest
	 * @param data the digest output
	 * @return the encoded digest
	 */
	protected abstract byte[] encodeHash(byte[] data);
		
	/**
	 * Verifies the signature
	 * @param input the data that was signed - this would already be encoded and padded
	 * @param signature the signature to verify
	 * @return true if the signature is valid
	 */
	protected abstract boolean verify(byte[] input, byte[] signature) throws SignatureException;
	
	/**
	 * signs the data
	 * @param input the data to be signed - this would already be encoded and padded
	 * @return the output buffer containing the signature
	 */
	protected abstract byte[] sign(byte[] input) throws SignatureException;

	
	// classes of the keys that are allowed to sign or verify
	// depending on the mode
	private Class<?> verifyKeyClass;
	private Class<?> signKeyClass;
	
	protected BriviraKey briviraKey;
	private MessageDigest digest;

	/// used when the caller passes data as updates instead of
	/// computing the digest ahead of time. It is limited to the
	/// maximum input size.
	
	private StreamBuffer buffer;
	
	private static enum Mode { 
		SIGN_MODE,
		VERIFY_MODE
	};
	
	// indicates the algorithm used to generate the hash
	// or -1 meaning no algorithm
	protected int hashType;
		
	
	/**
	 * -1 selects buffering in initOperation; any other value must map to a digest name.
	 */
	protected void init(int hashType) {
		
		this.hashType = hashType;
	}
	
	/**
	 * setKey runs first so getMaxInputSize, which may read the key size, sees the new key. Each
	 * init starts a fresh buffer or digest.
	 */
	private void initOperation(Key key, Mode mode) throws InvalidKeyException {
		
		// set the key
		setKey(key, mode);
		
		if (hashType == -1) {
			
			// if we are using None with... then we are handling the buffering
			// ourselves.
			
			buffer = new StreamBuffer(getMaxInputSize());
			
		} else {
			
			try {
				
				// An unknown hash type surfaces as RuntimeException, not InvalidKeyException.
				String mdName = Util.getMessageDigestName(hashType);
				
				if (mdName == null) {
					throw new RuntimeException(MessageUtil.getError("INVALID_MESSAGE_DIGEST_NAME"));
				}
				
				// will get a message digest provider from Brivira
				digest = MessageDigest.getInstance(mdName, getBriviraProvider());
				
			} catch (NoSuchAlgorithmException | NoSuchProviderException e) {
				throw new RuntimeException(e);
			}
		}
	}
	
	@Override
	protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
		initOperation(publicKey, Mode.VERIFY_MODE);
	}

	@Override
	protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
		initOperation(privateKey, Mode.SIGN_MODE);
	}

	@Override
	protected void engineUpdate(byte b) throws SignatureException {
		engineUpdate(new byte[] { b }, 0, 1);
	}

	@Override
	protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
		
		if (buffer != null) {
			
			// 0 means no limit. The limit is compared with the padded size that adding len would
			// give.
			int max = getMaxInputSize();
			int padded = buffer.getPaddedSize(len);
			
			// check if the total buffer size goes beyond what is
			// allowed
			
			if (max > 0 && padded > max) {
				throw new SignatureException(MessageUtil.getError("MAX_SIZE_EXCEEDED", "Signature", max, padded));
			}
			
			buffer.update(b, off, len);
			
		} else if (digest != null) {
			
			// The digest path has no size limit.
			digest.update(b, off, len);
			
		} else {
			throw new RuntimeException("BUG: Both buffer and digest were null");
		}

	}

	
	/**
	 * Subclasses return a positive byte limit; 0 turns the check off.
	 */
	protected int getMaxInputSize() {
		// 0 indicates that there is no limit
		return 0;
	}

	
	@Override
	protected byte[] engineSign() throws SignatureException {

		logger.trace("Signing with {}", getClass().getName());
		
		try {
			// In buffered mode getOldestBytes releases the data, and with a digest digest() resets
			// it, so the next message starts empty.
			byte[] hash = generateHash();
			return sign(hash);
		} catch (NoSuchAlgorithmException | NoSuchProviderException e) {
			logger.catching(e);
			throw new SignatureException(e);
		}
	}

	@Override
	protected boolean engineVerify(byte[] signature) throws SignatureException {

		logger.trace("Verifying with {}", getClass().getName());
		
		try {
			byte[] hash = generateHash();
			return verify(hash, signature);
		} catch (NoSuchAlgorithmException | NoSuchProviderException e) {
			throw new SignatureException(e);
		}
	}
	
	
	protected byte[] generateHash() throws NoSuchAlgorithmException, NoSuchProviderException {
		
		byte[] hash = null;
		
		if (buffer != null) {
			
			// get the bytes from buffer, releasing them; update keeps it within one chunk
			
			byte[] data = buffer.getOldestBytes();
			
			// With no updates, empty data is passed on; none-with-ECDSA rejects it later.
			if (data == null) {
				data = new byte[0];
			}
			
			hash = generateHash(data);
			
		} else if (digest != null) {
			// Only this path applies encodeHash here. The buffered path does it inside
			// generateHash(data), which the none subclasses override to skip hashing and encoding.
			hash = encodeHash(digest.digest());
		} else {
			throw new RuntimeException("BUG: Both buffer and digest were null");
		}
		
		return hash;
	}
	
	
	// called by sub classes to generate the complete hash
	protected byte[] generateHash(byte[] data) throws NoSuchAlgorithmException, NoSuchProviderException {
		
		// A new MessageDigest is taken from the BriviraProvider on every call.
		String mdName = Util.getMessageDigestName(hashType);
		
		if (mdName == null) {
			throw new RuntimeException(MessageUtil.getError("INVALID_MESSAGE_DIGEST_NAME"));
		}
		
		// will get a message digest provider from Brivira
		MessageDigest md = MessageDigest.getInstance(mdName, getBriviraProvider());
		
		return encodeHash(md.digest(data));

	}

	
	@Override
	@Deprecated
	protected void engineSetParameter(String param, Object value)  throws InvalidParameterException {
		throw new UnsupportedOperationException();
	}

	@Override
	@Deprecated
	protected Object engineGetParameter(String param) throws InvalidParameterException {
		throw new UnsupportedOperationException();
	}
	
	@Override
	protected void engineSetParameter(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
		throw new UnsupportedOperationException();
	}

	@Override
	protected AlgorithmParameters engineGetParameters() {
		throw new UnsupportedOperationException();
	}


	
	/**
	 * A key that is not a BriviraKey is imported first with no name. It must then match the class
	 * for the mode, signKeyClass for sign and verifyKeyClass for verify.
	 */
	private void setKey(Key key, Mode mode) throws InvalidKeyException {
		
		// if the key is not a brivira key, then import it
		if (!(key instanceof BriviraKey)) {
			
			// we don't need a key name if we are importing this key
			// since its not stored in the system
			key = ImportKey.implicitImportKey(key, null);
		}
		
		// depending on the mode get the class for the key
		Class<?> expectedKeyClass = mode == Mode.SIGN_MODE ? signKeyClass : verifyKeyClass;
		
		// ensure that the key is in the correct mode
		if (!expectedKeyClass.isInstance(key)) {
			throw new InvalidKeyException(MessageUtil.getError("SIGNATURE_WRONG_KEY", 
							expectedKeyClass.getName()));
		}
		
		briviraKey = (BriviraKey)key;
	}
	
	protected BriviraKey getKey() {
		return briviraKey;
	}
	
	public BriviraSignature(Class<?> signKeyClass, Class<?> verifyKeyClass) {
		// -1 means no digest; the subclass must handle the raw buffered input.
		init(-1);
		this.signKeyClass = signKeyClass;
		this.verifyKeyClass = verifyKeyClass;
	}
	
	
	public BriviraSignature(int hashType, Class<?> signKeyClass, Class<?> verifyKeyClass) {
		init(hashType);
		this.signKeyClass = signKeyClass;
		this.verifyKeyClass = verifyKeyClass;
	}

	
	@Override
	public Object clone() throws CloneNotSupportedException {
		// we dont support cloning
		throw new CloneNotSupportedException();
	}
	
	// finds the installed Brivira provider
	private Provider getBriviraProvider() throws NoSuchProviderException {
		
		// Takes the first BriviraProvider in preference order. If none is registered, init rethrows
		// the error as RuntimeException and sign or verify as SignatureException.
		for (Provider p : Security.getProviders()) {
			if (p instanceof BriviraProvider) {
				return p;
			}
		}
		
		throw new NoSuchProviderException();
	}

}
