package com.brivira.key.agreement;

import com.brivira.cfm2.CFM2Exception;
import com.brivira.cfm2.Cryptography;
import com.brivira.cfm2.ImportKey;
import com.brivira.cfm2.Util;
import com.brivira.key.BriviraECPrivateKey;
import com.brivira.key.parameter.BriviraECKeyDomainParameters;
import com.brivira.utils.CryptoId;
import com.brivira.utils.MessageUtil;
import com.brivira.utils.SizeUtil;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

import javax.crypto.KeyAgreementSpi;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * An ECDH KeyAgreementSpi implementation using Brivira's API. This can only be
 * instantiated indirectly by applications through the JCA KeyAgreement API.
 *
 */
public class BriviraKeyAgreement extends KeyAgreementSpi {

	private static final Logger logger = LogManager.getLogger("BriviraKeyAgreement");

	/**
	 * Log id for this instance; reset() replaces it with a fresh CryptoId value and touches
	 * nothing else.
	 */
	private int logId;
	/**
	 * Shared secret as an unsigned X coordinate. It stays null until a last-phase engineDoPhase
	 * completes, and reset() does not clear it.
	 */
	private BigInteger result;
	private BriviraECPrivateKey privateKey;
	private ECPublicKey publicKey;

	/**
	 * Performs the next phase in the agreement. In reality, the agreement
	 * happens now: only a single, last phase is supported. The peer's public
	 * key must be on the same curve as the private key. The last phase will
	 * never return a key since no keys are generated during key agreement.
	 *
	 */
	@Override
	protected Key engineDoPhase(Key key, boolean lastPhase) throws InvalidKeyException, IllegalStateException {
		// privateKey is set only by init(), so doPhase before either engineInit fails here.
		if (privateKey == null) {
			throw new IllegalStateException("ECDH_NOT_INITIALIZED");
		}
		// Only two-party ECDH is supported, so the first phase must also be the last.
		if (!lastPhase) {
			throw new IllegalStateException("ECDH_NEED_TWO_PARTIES");
		}
		if (!(key instanceof ECPublicKey)) {
			throw new InvalidKeyException(MessageUtil.getError("ECDH_KEY_NOT_PUBLIC"));
		}
		publicKey = (ECPublicKey) key;

		ECParameterSpec publicSpec = publicKey.getParams();
        if (publicSpec == null) {
            throw new InvalidKeyException(MessageUtil.getError("ECDH_PUBLIC_KEY_NO_SPEC"));
        }

        ECParameterSpec privateSpec = privateKey.getParams();
        if (privateSpec == null) {
            throw new InvalidKeyException(MessageUtil.getError("ECDH_PRIVATE_KEY_NO_SPEC"));
        }
        EllipticCurve publicCurve = publicSpec.getCurve();
        if (publicCurve == null) {
            throw new InvalidKeyException(MessageUtil.getError("ECDH_PUBLIC_KEY_NO_CURVE"));
        }
        EllipticCurve privateCurve = privateSpec.getCurve();
        if (privateCurve == null) {
            throw new InvalidKeyException(MessageUtil.getError("ECDH_PRIVATE_KEY_NO_CURVE"));
        }
        // EllipticCurve.equals compares the field and the a and b coefficients, so a peer key on a
        // different curve is rejected before any HSM call.
        if (!publicCurve.equals(privateCurve)) {
            throw new InvalidKeyException(MessageUtil.getError("ECDH_CURVE_MISMATCH"));
        }
		// The secret is kept in result. Returning null means there is no intermediate key for a
		// further phase.
		getAgreement();
		return null;
	}

	/**
	 * Runs the ECDH agreement on the HSM with the private key handle and the
	 * peer's public point, and stores the X coordinate of the resulting point
	 * as the shared secret.
	 *
	 */
	private void getAgreement() {
		if (publicKey == null) {
			logger.error("LogId {} publicKey is not initialized", getLogId());
			return;
		}
		
		BriviraECKeyDomainParameters p;
		try {
			p = Util.getECKeyDomainParameters(privateKey.getCurveCId());
		} catch (CFM2Exception e) {
			throw new RuntimeException(e);
		}

		// Fit the peer's coordinates into buffers of the curve's prime length
		int primeLen = privateKey.getCurvePrimeBytes();
		byte[] sharedX = new byte[primeLen];
		byte[] sharedY = new byte[primeLen];
		byte[] peerPubX = new byte[primeLen];
		byte[] peerPubY = new byte[primeLen];
		ECPoint pt = publicKey.getW();
		// toByteArray is two's complement and can be one byte longer than the prime because of a
		// leading sign byte. For a 32-byte prime and an X with its top bit set, it gives 33 bytes
		// and the last 32 are copied. A 31-byte X is copied at offset 1, so it is left-padded with
		// a zero.
		if (primeLen < pt.getAffineX().toByteArray().length) {
			System.arraycopy(pt.getAffineX().toByteArray(), pt.getAffineX().toByteArray().length - primeLen, peerPubX, 0,
					primeLen);
		} else {
			System.arraycopy(pt.getAffineX().toByteArray(), 0, peerPubX, primeLen - pt.getAffineX().toByteArray().length,
					pt.getAffineX().toByteArray().length);
		}
		// Same fitting for Y, so both peer coordinates are exactly primeLen bytes as the HSM call
		// expects.
		if (primeLen < pt.getAffineY().toByteArray().length) {
			System.arraycopy(pt.getAffineY().toByteArray(), pt.getAffineY().toByteArray().length - primeLen, peerPubY, 0,
					primeLen);
		} else {
			System.arraycopy(pt.getAffineY().toByteArray(), 0, peerPubY, primeLen - pt.getAffineY().toByteArray().length,
					pt.getAffineY().toByteArray().length);
		}
		
		try {
			// sharedX and sharedY receive the computed point. Only X becomes the secret.
			Cryptography.ecdhAgreement(privateKey.getCurveCId(), SizeUtil.bigIntToRawBytes(p.getP()), peerPubX, peerPubY,
					privateKey.getHandle(), sharedX, sharedY);
		} catch (CFM2Exception e) {
			throw new RuntimeException(e);
		}
		
		// Signum 1 reads sharedX as unsigned, so a set high bit does not make the secret negative.
		result = new BigInteger(1, sharedX);
	}

	/**
	 * Return the shared secret byte array
	 * 
	 */
	@Override
	protected byte[] engineGenerateSecret() throws IllegalStateException {
		try {
			// As a BigInteger the X coordinate loses its leading zero bytes. Sizing the output to
			// the curve's prime length gives every secret the same width.
			return SizeUtil.exactBytes(SizeUtil.bigIntToRawBytes(result), privateKey.getCurvePrimeBytes());
		} finally {
			// In finally, so the log id is renewed even when the conversion throws. The key and
			// result stay, so another call can produce the secret again.
			reset();
		}

	}

	/**
	 * Create the KeySpec for this secret depending on its requested type.
	 * 
	 */
	@Override
	protected SecretKey engineGenerateSecret(String algorithm)
			throws IllegalStateException, NoSuchAlgorithmException, InvalidKeyException {
		byte[] secret = engineGenerateSecret();
		int keySize = 0;
		// Lengths are in bytes: AES 32, DESede 24, DES 8. TlsPremasterSecret keeps the whole
		// secret. A longer secret is cut to its leading bytes; for example, a 48-byte secret gives
		// an AES key from bytes 0 to 31. A shorter secret is kept as it is.
		if (algorithm.equalsIgnoreCase("AES")) {
			keySize = 32;
		} else if (algorithm.equalsIgnoreCase("DESede")) {
			keySize = 24;
		} else if (algorithm.equalsIgnoreCase("DES")) {
			keySize = 8;
		} else if (algorithm.equalsIgnoreCase("TlsPremasterSecret")) {
			keySize = secret.length;	
		} else {
			throw new NoSuchAlgorithmException(MessageUtil.getError("ECDH_INVALID_ALGORITHM", algorithm));
		}
		if (secret.length > keySize) {
			byte[] keyBytes = new byte[keySize];
			System.arraycopy(secret, 0, keyBytes, 0, keySize);
			secret = keyBytes;
		}
		reset();
		return new SecretKeySpec(secret, algorithm);
	}

	/**
	 * Copy the shared secret into the given buffer at the given offset
	 * 
	 */
	@Override
	protected int engineGenerateSecret(byte[] sharedSecret, int offset) throws IllegalStateException, ShortBufferException {
		byte[] secret = engineGenerateSecret();
		// Only the room after offset counts. A 32-byte secret at offset 8 needs an array of at
		// least 40 bytes.
		if (sharedSecret.length - offset < secret.length) {
			throw new ShortBufferException(MessageUtil.getError("ECDH_BUFFER_TOO_SMALL", secret.length));
		}
		System.arraycopy(secret, 0, sharedSecret, offset, secret.length);
		reset();
		return secret.length;
	}

	/**
	 * Reset by reinitializing the log id
	 * 
	 */
	protected void reset() {
		setLogId(CryptoId.getId());	
	}
	
	/**
	 * To initialize, the key is used directly if it is already a Brivira EC
	 * private key; any other EC private key is imported implicitly. The call
	 * fails if the key is not an EC private key.
	 * 
	 * @param key The private key
	 * @throws InvalidKeyException The key is not an EC private key.
	 */
	protected void init(Key key) throws InvalidKeyException {
		// Runs before the type check, so even a failed init renews the log id.
		reset();
		if (key instanceof BriviraECPrivateKey)  {
			privateKey = (BriviraECPrivateKey) key;
		} else if (key instanceof ECPrivateKey)  {
			// A non-Brivira EC private key is imported into the HSM first. The cast assumes the
			// import yields a BriviraECPrivateKey.
			privateKey = (BriviraECPrivateKey) ImportKey.implicitImportKey(key, null);
		} else {
			throw new InvalidKeyException(MessageUtil.getError("ECDH_KEY_NOT_PRIVATE"));
		}
	}
	
	/**
	 * Initializes the key agreement object with a new key and a source of
	 * randomness. We cast the key to a Brivira ECPrivateKey and throw an
	 * exception if impossible.
	 * 
	 */
	@Override
	protected void engineInit(Key key, SecureRandom random) throws InvalidKeyException {
		// random is not used; the agreement itself runs on the HSM.
		init(key);
	}

	/**
	 * Initializes the key agreement object with a new key and a set of
	 * algorithm parameters and a source of randomness
	 * 
	 */
	@Override
	protected void engineInit(Key key, AlgorithmParameterSpec algorithmparameterspec,
			SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
		// Parameters and random are ignored. The curve comes from the private key.
		init(key);
	}

	public int getLogId() {
		return logId;
	}
	
	public void setLogId(int logId) {
		this.logId = logId;
	}
	
	/**
	 * Cloning is always refused, so no two KeyAgreement objects share this key and secret state.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

}
