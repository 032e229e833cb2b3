package com.brivira.cfm2;

import com.brivira.asn1.BitstringTag;
import com.brivira.asn1.BriviraParserException;
import com.brivira.asn1.Encoder;
import com.brivira.asn1.ObjectidTag;
import com.brivira.asn1.Parser;
import com.brivira.asn1.SequenceTag;
import com.brivira.key.BriviraAESKey;
import com.brivira.key.BriviraDES3Key;
import com.brivira.key.BriviraECKey;
import com.brivira.key.BriviraECPrivateKey;
import com.brivira.key.BriviraECPublicKey;
import com.brivira.key.BriviraGenericSecretKey;
import com.brivira.key.BriviraKey;
import com.brivira.key.BriviraKeyAttributes;
import com.brivira.key.BriviraRSAKey;
import com.brivira.key.BriviraRSAPrivateKey;
import com.brivira.key.BriviraRSAPublicKey;
import com.brivira.key.parameter.BriviraECKeyDomainParameters;
import com.brivira.key.parameter.BriviraKeyGenAlgorithmParameterSpec;
import com.brivira.utils.MessageUtil;
import com.brivira.utils.SizeUtil;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Key management on the HSM (attributes, export, persistence, search, wrap and unwrap), hashing,
 * HMAC and random numbers on the HSM, and the encodings, curve data and status texts they need.*/
public class Util {

	private static final Logger logger = LogManager.getLogger("Util");

	/** HSM status codes. */
	private static final int RET_OK = 0;
	private static final int RET_FAILED = 0x30000001;
	private static final int RET_SHORT_BUFFER = 0x30000004;
	/** Status of a search that found no key. */
	private static final int RET_NO_KEY_FOUND = -3;
	/** SDK status for a curve that is not supported. */
	private static final int RET_EC_UNSUPPORTED_CURVE = 0x60000085;

	/** Mechanism codes of the wrapKey and unwrapKey natives. */
	private static final int MECH_AES_WRAP = 1;
	private static final int MECH_AES_WRAP_PAD = 2;
	private static final int MECH_DES3_WRAP = 3;
	private static final int MECH_AES_GCM_WRAP = 4;
	private static final int MECH_RSA_PKCS1 = 5;
	private static final int MECH_RSA_OAEP = 6;
	private static final int MECH_RSA_X509 = 7;
	private static final int MECH_RSA_AES = 8;

	/** Hash type codes. */
	private static final int SHA1 = 2;
	private static final int SHA256 = 3;
	private static final int SHA384 = 4;
	private static final int SHA512 = 5;
	private static final int SHA224 = 6;

	/** Curve CIds and the curve NIDs they stand for. */
	private static final int CID_P256 = 2;
	private static final int CID_P384 = 3;
	private static final int CID_K256 = 5;
	private static final int NID_P256 = 415;
	private static final int NID_P384 = 715;
	private static final int NID_K256 = 714;

	/** secp256k1: OBJECT IDENTIFIER 1.3.132.0.10 */
	private static final byte[] EC_CURVE_K256 = new byte[] { 0x2B, (byte) 0x81, 0x04, 0x00, 0x0A };

	/** sha256WithRSAEncryption 1.2.840.113549.1.1.11 and ecdsa-with-SHA256 1.2.840.10045.4.3.2 */
	private static final byte[] SHA256_WITH_RSA_OID = new byte[] { 0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7, 0x0D, 0x01, 0x01, 0x0B };
	private static final byte[] SHA256_WITH_ECDSA_OID = new byte[] { 0x2A, (byte) 0x86, 0x48, (byte) 0xCE, 0x3D, 0x04, 0x03, 0x02 };

	/**
	 * Throws a CFM2Exception for any status but success. A status that means the login or the
	 * session is gone also marks the LoginManager as logged out, so the next
	 * getInstanceWithLogin logs in again.
	 * @param  lm      LoginManager - the login the call used.
	 * @param  status  int - status of the HSM call.
	 * @param  call    String - name of the HSM call, for the message.
	 */
	public static void handleCfm2Failure(LoginManager lm, int status, String call) throws CFM2Exception {
		if (status != RET_OK) {
			CFM2Exception e = new CFM2Exception(status, call);
			if (lm != null && (CFM2Exception.isAuthenticationFailure(e) || CFM2Exception.isClientDisconnectError(e))) {
				lm.loggedIn = false;
			}
			throw e;
		}
	}

	/**
	 * As handleCfm2Failure, but the short buffer status of a call made to learn a size passes too.
	 * @param  lm      LoginManager - the login the call used.
	 * @param  status  int - status of the HSM call.
	 * @param  call    String - name of the HSM call, for the message.
	 */
	public static void handleCfm2ShortBuffer(LoginManager lm, int status, String call) throws CFM2Exception {
		if (status != RET_SHORT_BUFFER) {
			handleCfm2Failure(lm, status, call);
		}
	}

	/**
	 * Text for an HSM status.
	 * @param  status  int - the status.
	 * @return the text, "Unknown error" for a status not listed.
	 */
	public static String getCfmErrorText(int status) {
		switch (status) {
		case RET_OK:
			return "Success";
		case RET_FAILED:
			return "Operation failed";
		case 0x30000002:
			return "Key handle not found";
		case 0x30000003:
			return "Invalid argument";
		case RET_SHORT_BUFFER:
			return "Buffer too small";
		case 0x30000005:
			return "Unsupported key type, curve, mechanism or hash type";
		case 0x30000006:
			return "Key is not extractable";
		case 0x30000007:
			return "Bad data";
		case 27:
			return "Bad PKCS data";
		case 64:
			return "Signature mismatch";
		case 239:
			return "Signature verification failed";
		case 0x30000080:
			return "User not logged in. ";
		case RET_NO_KEY_FOUND:
			return "No key found";
		default:
			return "Unknown error";
		}
	}

	/**
	 * Gets the attributes of a key, in the layout that BriviraKeyAttributes parses.
	 * @param  keyHandle  long - handle of the key on the HSM.
	 * @return the attribute buffer.
	 */
	public static byte[] getKeyAttributes(long keyHandle) throws CFM2Exception {
		int[] lengthOut = new int[1];

		LoginManager lm = LoginManager.getInstanceWithLogin();
		int status = getKeyAttributes(lm.getSessionid(), keyHandle, null, lengthOut);
		handleCfm2ShortBuffer(lm, status, "getKeyAttributes for size");

		byte[] attributes = new byte[lengthOut[0]];
		status = getKeyAttributes(lm.getSessionid(), keyHandle, attributes, lengthOut);
		handleCfm2Failure(lm, status, "getKeyAttributes");
		return Arrays.copyOf(attributes, lengthOut[0]);
	}

	/**
	 * @param  sessionId      int - HSM session.
	 * @param  keyHandle      long - handle of the key.
	 * @param  attributesOut  byte[] - receives the attributes; null to learn the size.
	 * @param  lengthOut      int[1] - returns the size of the attributes.
	 */
	private native static int getKeyAttributes(int sessionId, long keyHandle, byte[] attributesOut, int[] lengthOut);

	/**
	 * Makes a session key persistent on the HSM.
	 * @param  key  BriviraKey - the key.
	 */
	public static void persistKey(BriviraKey key) throws CFM2Exception {
		LoginManager lm = LoginManager.getInstanceWithLogin();
		int status = persistKey(lm.getSessionid(), key.getHandle());
		handleCfm2Failure(lm, status, "persistKey");
		key.setPersistent();
	}

	private native static int persistKey(int sessionId, long keyHandle);

	/**
	 * Exports an extractable key: secret keys as their raw value, private keys as PKCS#8 DER, EC
	 * public keys as the uncompressed point.
	 * @param  key  BriviraKey - the key.
	 * @return the exported bytes.
	 */
	public static byte[] exportKey(BriviraKey key) throws CFM2Exception, BadPaddingException {
		int[] lengthOut = new int[1];

		LoginManager lm = LoginManager.getInstanceWithLogin();
		int status = exportKey(lm.getSessionid(), key.getHandle(), null, lengthOut);
		handleCfm2ShortBuffer(lm, status, "exportKey for size");

		byte[] keyBytes = new byte[lengthOut[0]];
		status = exportKey(lm.getSessionid(), key.getHandle(), keyBytes, lengthOut);
		handleCfm2Failure(lm, status, "exportKey");
		return Arrays.copyOf(keyBytes, lengthOut[0]);
	}

	/**
	 * @param  sessionId  int - HSM session.
	 * @param  keyHandle  long - handle of the key.
	 * @param  keyOut     byte[] - receives the key bytes; null to learn the size.
	 * @param  lengthOut  int[1] - returns the size of the key bytes.
	 */
	private native static int exportKey(int sessionId, long keyHandle, byte[] keyOut, int[] lengthOut);

	/**
	 * Builds the key object for a key handle from the key's attributes on the HSM.
	 */
	static BriviraKey getBriviraKey(long keyHandle) throws CFM2Exception {
		return getBriviraKey(keyHandle, new BriviraKeyAttributes(getKeyAttributes(keyHandle)));
	}

	private static BriviraKey getBriviraKey(long keyHandle, BriviraKeyAttributes attrs) {
		boolean ec = attrs.getKeyType() == BriviraKeyAttributes.KEY_TYPE_EC;
		switch (attrs.getKeyClass()) {
		case BriviraKeyAttributes.CLASS_PUBLIC_KEY:
			return ec ? new BriviraECPublicKey(keyHandle, attrs) : new BriviraRSAPublicKey(keyHandle, attrs);
		case BriviraKeyAttributes.CLASS_PRIVATE_KEY:
			return ec ? new BriviraECPrivateKey(keyHandle, attrs) : new BriviraRSAPrivateKey(keyHandle, attrs);
		default:
			switch (attrs.getKeyType()) {
			case BriviraKeyAttributes.KEY_TYPE_AES:
				return new BriviraAESKey(keyHandle, attrs);
			case BriviraKeyAttributes.KEY_TYPE_DES3:
				return new BriviraDES3Key(keyHandle, attrs);
			default:
				return new BriviraGenericSecretKey(keyHandle, attrs);
			}
		}
	}

	/**
	 * Handles of the keys with this label (null: any), class and type (-1: any), in creation order.
	 */
	private static long[] findHandles(String label, int keyClass, int keyType) throws CFM2Exception {
		int[] countOut = new int[1];

		LoginManager lm = LoginManager.getInstanceWithLogin();
		int status = findKeys(lm.getSessionid(), label, keyClass, keyType, null, countOut);
		handleCfm2ShortBuffer(lm, status, "findKeys for size");

		long[] handles = new long[countOut[0]];
		status = findKeys(lm.getSessionid(), label, keyClass, keyType, handles, countOut);
		handleCfm2Failure(lm, status, "findKeys");
		return Arrays.copyOf(handles, countOut[0]);
	}

	/**
	 * @param  sessionId   int - HSM session.
	 * @param  label       String - label to match, null for any.
	 * @param  keyClass    int - key class to match, -1 for any.
	 * @param  keyType     int - key type to match, -1 for any.
	 * @param  handlesOut  long[] - receives the handles; null to learn the count.
	 * @param  countOut    int[1] - returns the number of keys found.
	 */
	private native static int findKeys(int sessionId, String label, int keyClass, int keyType, long[] handlesOut, int[] countOut);

	/**
	 * Finds keys on the HSM and adds them to keysOut.
	 * @param  label    String - label to match, null for any.
	 * @param  offset   int - number of matching keys to skip.
	 * @param  maxKeys  int - most keys to add, negative for no limit.
	 * @param  keyType  int - key type to match, -1 for any.
	 * @param  kcv      byte[] - key check value to match (see computeKCVRSA), null for any.
	 * @param  keysOut  Vector - receives the keys.
	 */
	public static void findKeys(String label, int offset, int maxKeys, int keyType, byte[] kcv, Vector<BriviraKey> keysOut)
			throws CFM2Exception {
		int matched = 0;
		int added = 0;
		for (long handle : findHandles(label, -1, keyType)) {
			if (maxKeys >= 0 && added >= maxKeys) {
				break;
			}
			BriviraKeyAttributes attrs = new BriviraKeyAttributes(getKeyAttributes(handle));
			if (kcv != null && !Arrays.equals(kcv, computeKCV(attrs))) {
				continue;
			}
			if (matched++ < offset) {
				continue;
			}
			keysOut.add(getBriviraKey(handle, attrs));
			added++;
		}
	}

	/**
	 * Counts keys on the HSM.
	 * @param  label     String - label to match, null for any.
	 * @param  keyClass  int - key class to match, -1 for any.
	 * @param  keyType   int - key type to match, -1 for any.
	 * @param  kcv       byte[] - key check value to match, null for any.
	 * @return the number of keys.
	 */
	public static int getKeyCount(String label, int keyClass, int keyType, byte[] kcv) throws CFM2Exception {
		long[] handles = findHandles(label, keyClass, keyType);
		if (kcv == null) {
			return handles.length;
		}
		int count = 0;
		for (long handle : handles) {
			if (Arrays.equals(kcv, computeKCV(new BriviraKeyAttributes(getKeyAttributes(handle))))) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Adds the label of each key on the HSM to labelsOut, each label once.
	 * @param  labelsOut      Collection - receives the labels.
	 * @param  includePublic  boolean - whether labels of public keys count.
	 */
	public static void getAllLabels(Collection<String> labelsOut, boolean includePublic) throws CFM2Exception {
		for (long handle : findHandles(null, -1, -1)) {
			BriviraKeyAttributes attrs = new BriviraKeyAttributes(getKeyAttributes(handle));
			if (!includePublic && attrs.getKeyClass() == BriviraKeyAttributes.CLASS_PUBLIC_KEY) {
				continue;
			}
			if (attrs.getLabel() != null && !labelsOut.contains(attrs.getLabel())) {
				labelsOut.add(attrs.getLabel());
			}
		}
	}

	/**
	 * Finds the first key created with this label.
	 * @param  label  String - the label.
	 * @return the key.
	 * @throws CFM2Exception status -3 when no key has the label.
	 */
	public static BriviraKey findFirstBriviraKey(String label) throws CFM2Exception {
		long[] handles = findHandles(label, -1, -1);
		if (handles.length == 0) {
			throw new CFM2Exception(RET_NO_KEY_FOUND, "findFirstBriviraKey");
		}
		return getBriviraKey(handles[0]);
	}

	/**
	 * Finds the first key created with this label.
	 * @param  label  String - the label.
	 * @return the key, or null when no key has the label or the search fails.
	 */
	public static BriviraKey findBriviraKey(String label) {
		if (label == null) {
			return null;
		}
		try {
			return findFirstBriviraKey(label);
		} catch (CFM2Exception e) {
			if (e.getStatus() != RET_NO_KEY_FOUND) {
				logger.catching(e);
			}
			return null;
		}
	}

	/**
	 * Key check value: the first 3 bytes of the SHA-1 of the public material, that is the RSA
	 * modulus (unsigned, no leading zero) or the EC point 04||X||Y. A private key and its public
	 * key have the same value.
	 */
	private static byte[] computeKCV(byte[] publicMaterial) {
		try {
			return Arrays.copyOf(MessageDigest.getInstance("SHA-1").digest(publicMaterial), 3);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}

	/** Key check value of an RSA or EC key from its attributes; null for other keys. */
	private static byte[] computeKCV(BriviraKeyAttributes attrs) {
		if (attrs.getKeyClass() == BriviraKeyAttributes.CLASS_SECRET_KEY) {
			return null;
		}
		if (attrs.getKeyType() == BriviraKeyAttributes.KEY_TYPE_RSA) {
			return computeKCV(SizeUtil.bigIntToRawBytes(attrs.getModulus()));
		}
		if (attrs.getKeyType() == BriviraKeyAttributes.KEY_TYPE_EC) {
			return computeKCV(getPointBytes(attrs.getPublicPoint(), getCurvePrimeBytes(getECCurveCId(attrs.getModulusBits()))));
		}
		return null;
	}

	/**
	 * Key check value of an RSA private key, the same as that of its public key.
	 * @param  key  RSAPrivateKey - the key.
	 * @return the key check value.
	 */
	public static byte[] computeKCVRSA(RSAPrivateKey key) {
		return computeKCV(SizeUtil.bigIntToRawBytes(key.getModulus()));
	}

	/**
	 * Key check value of an EC private key, the same as that of its public key.
	 * @param  key  BriviraKey - a Brivira EC private key.
	 * @return the key check value, or null when the public point can't be had.
	 */
	public static byte[] computeKCVEC(BriviraKey key) {
		try {
			ECPoint w = getECKeyPublicPoint((BriviraECPrivateKey) key);
			return computeKCV(getPointBytes(w, ((BriviraECKey) key).getCurvePrimeBytes()));
		} catch (CFM2Exception e) {
			logger.catching(e);
			return null;
		}
	}

	/**
	 * Reads the public point of an EC private key from the HSM.
	 * @param  key  BriviraECPrivateKey - the key.
	 * @return the public point.
	 */
	public static ECPoint getECKeyPublicPoint(BriviraECPrivateKey key) throws CFM2Exception {
		return new BriviraKeyAttributes(getKeyAttributes(key.getHandle())).getPublicPoint();
	}

	/**
	 * Computes a digest on the HSM.
	 * @param  hashType   int - hash type code (2 SHA-1, 3 SHA-256, 4 SHA-384, 5 SHA-512, 6 SHA-224).
	 * @param  data       byte[] - the data.
	 * @param  digestLen  int - digest length in bytes.
	 * @return the digest.
	 */
	public static byte[] generateHash(int hashType, byte[] data, int digestLen) throws CFM2Exception {
		byte[] digest = new byte[digestLen];

		LoginManager lm = LoginManager.getInstanceWithLogin();
		int status = generateHash(lm.getSessionid(), hashType, data == null ? new byte[0] : data, digest);
		handleCfm2Failure(lm, status, "generateHash");
		return digest;
	}

	private native static int generateHash(int sessionId, int hashType, byte[] data, byte[] digestOut);

	/**
	 * Computes an HMAC on the HSM.
	 * @param  hashType   int - hash type code.
	 * @param  keyHandle  long - handle of the secret key.
	 * @param  data       byte[] - the data, null for none.
	 * @param  macLen     int - MAC length in bytes.
	 * @return the MAC.
	 */
	public static byte[] generateHmac(int hashType, long keyHandle, byte[] data, int macLen) throws CFM2Exception {
		byte[] mac = new byte[macLen];

		LoginManager lm = LoginManager.getInstanceWithLogin();
		int status = generateHmac(lm.getSessionid(), hashType, keyHandle, data == null ? new byte[0] : data, mac);
		handleCfm2Failure(lm, status, "generateHmac");
		return mac;
	}

	private native static int generateHmac(int sessionId, int hashType, long keyHandle, byte[] data, byte[] macOut);

	/**
	 * Fills bytes with random bytes from the HSM.
	 * @param  fips   boolean - use the FIPS generator.
	 * @param  bytes  byte[] - receives the random bytes.
	 */
	public static void secureRandom(boolean fips, byte[] bytes) throws CFM2Exception {
		LoginManager lm = LoginManager.getInstanceWithLogin();
		int status = secureRandom(lm.getSessionid(), fips, bytes);
		handleCfm2Failure(lm, status, "secureRandom");
	}

	private native static int secureRandom(int sessionId, boolean fips, byte[] randomOut);

	/**
	 * @param  sessionId          int - HSM session.
	 * @param  mechanism          int - wrap mechanism code.
	 * @param  hashType           int - OAEP hash type code of the RSA mechanisms.
	 * @param  wrappingKeyHandle  long - the wrapping key.
	 * @param  keyHandle          long - the key to wrap.
	 * @param  iv                 byte[] - initial value, or the GCM IV (filled in when all zero).
	 * @param  tagBits            int - GCM tag length in bits.
	 * @param  wrappedOut         byte[] - receives the wrapped key; null to learn the size.
	 * @param  lengthOut          int[1] - returns the size of the wrapped key.
	 */
	private native static int wrapKey(int sessionId, int mechanism, int hashType, long wrappingKeyHandle, long keyHandle,
			byte[] iv, int tagBits, byte[] wrappedOut, int[] lengthOut);

	/**
	 * @param  sessionId            int - HSM session.
	 * @param  mechanism            int - wrap mechanism code.
	 * @param  hashType             int - OAEP hash type code of the RSA mechanisms.
	 * @param  unwrappingKeyHandle  long - the unwrapping key.
	 * @param  wrapped              byte[] - the wrapped key.
	 * @param  iv                   byte[] - initial value or GCM IV.
	 * @param  tagBits              int - GCM tag length in bits.
	 * @param  keyClass             int - class of the new key.
	 * @param  keyType              int - type of the new key.
	 * @param  label                String - label of the new key.
	 * @param  extractable          boolean - whether the new key is extractable.
	 * @param  persist              boolean - whether the new key is persistent.
	 * @param  keyHandleOut         long[1] - returns the handle of the new key.
	 */
	private native static int unwrapKey(int sessionId, int mechanism, int hashType, long unwrappingKeyHandle, byte[] wrapped,
			byte[] iv, int tagBits, int keyClass, int keyType, String label, boolean extractable, boolean persist,
			long[] keyHandleOut);

	private static byte[] wrapKey(int mechanism, int hashType, BriviraKey wrappingKey, BriviraKey key, byte[] iv, int tagBits)
			throws CFM2Exception {
		int[] lengthOut = new int[1];

		LoginManager lm = LoginManager.getInstanceWithLogin();
		int status = wrapKey(lm.getSessionid(), mechanism, hashType, wrappingKey.getHandle(), key.getHandle(), iv, tagBits,
				null, lengthOut);
		handleCfm2ShortBuffer(lm, status, "wrapKey for size");

		byte[] wrapped = new byte[lengthOut[0]];
		status = wrapKey(lm.getSessionid(), mechanism, hashType, wrappingKey.getHandle(), key.getHandle(), iv, tagBits,
				wrapped, lengthOut);
		handleCfm2Failure(lm, status, "wrapKey");
		return Arrays.copyOf(wrapped, lengthOut[0]);
	}

	/**
	 * Unwraps a key as a new HSM key. A null spec gives a generated label, not extractable, not
	 * persistent.
	 */
	private static Key unwrapKey(int mechanism, int hashType, BriviraKey unwrappingKey, byte[] wrapped, String algorithm,
			int wrappedKeyType, BriviraKeyGenAlgorithmParameterSpec spec, byte[] iv, int tagBits)
			throws CFM2Exception, NoSuchAlgorithmException {
		int keyClass;
		int keyType;
		if (wrappedKeyType == Cipher.SECRET_KEY) {
			keyClass = BriviraKeyAttributes.CLASS_SECRET_KEY;
			keyType = getSecretKeyType(algorithm);
		} else {
			keyClass = wrappedKeyType == Cipher.PRIVATE_KEY ? BriviraKeyAttributes.CLASS_PRIVATE_KEY
					: BriviraKeyAttributes.CLASS_PUBLIC_KEY;
			if ("RSA".equalsIgnoreCase(algorithm)) {
				keyType = BriviraKeyAttributes.KEY_TYPE_RSA;
			} else if ("EC".equalsIgnoreCase(algorithm)) {
				keyType = BriviraKeyAttributes.KEY_TYPE_EC;
			} else {
				throw new NoSuchAlgorithmException(algorithm);
			}
		}
		if (spec == null) {
			spec = new BriviraKeyGenAlgorithmParameterSpec();
		}
		long[] keyHandleOut = new long[1];

		LoginManager lm = LoginManager.getInstanceWithLogin();
		int status = unwrapKey(lm.getSessionid(), mechanism, hashType, unwrappingKey.getHandle(), wrapped, iv, tagBits,
				keyClass, keyType, spec.getLabel(), spec.isExtractable(), spec.isPersistant(), keyHandleOut);
		handleCfm2Failure(lm, status, "unwrapKey");
		return getBriviraKey(keyHandleOut[0]);
	}

	/** HSM key type for a secret key algorithm name: AES, DES3, or generic secret for the rest. */
	static int getSecretKeyType(String algorithm) {
		if ("AES".equalsIgnoreCase(algorithm)) {
			return BriviraKeyAttributes.KEY_TYPE_AES;
		}
		if ("DESede".equalsIgnoreCase(algorithm) || "TripleDES".equalsIgnoreCase(algorithm)) {
			return BriviraKeyAttributes.KEY_TYPE_DES3;
		}
		return BriviraKeyAttributes.KEY_TYPE_GENERIC_SECRET;
	}

	/** Mechanism code for a symmetric wrap mechanism name; 0 (refused by the HSM) if unknown. */
	private static int getWrapMechanism(String mechanism) {
		switch (mechanism.toLowerCase()) {
		case "aeswrapnopadding":
			return MECH_AES_WRAP;
		case "aeswrapwithzeropadding":
			return MECH_AES_WRAP_PAD;
		case "des3wrapnopadding":
			return MECH_DES3_WRAP;
		case "aesgcmwrapnopadding":
			return MECH_AES_GCM_WRAP;
		default:
			return 0;
		}
	}

	/** Mechanism code for an RSA padding name. */
	private static int getRsaMechanism(String padding) {
		if (padding.toUpperCase().startsWith("OAEP")) {
			return MECH_RSA_OAEP;
		}
		return padding.equalsIgnoreCase("NoPadding") ? MECH_RSA_X509 : MECH_RSA_PKCS1;
	}

	/** OAEP hash type code for a padding name; SHA-1 when the name gives no hash. */
	private static int getOaepHashType(String padding) {
		String p = padding.toUpperCase();
		if (p.contains("SHA-224")) {
			return SHA224;
		} else if (p.contains("SHA-256")) {
			return SHA256;
		} else if (p.contains("SHA-384")) {
			return SHA384;
		} else if (p.contains("SHA-512")) {
			return SHA512;
		}
		return SHA1;
	}

	/**
	 * Wraps a key with an AES key.
	 * @param  wrappingKey  BriviraKey - AES wrapping key.
	 * @param  key          BriviraKey - key to wrap.
	 * @param  iv           byte[] - 8-byte initial value, null for the mechanism's default.
	 * @param  mechanism    String - "aeswrapnopadding" or "aeswrapwithzeropadding".
	 * @return the wrapped key.
	 */
	public static byte[] aesWrapKey(BriviraKey wrappingKey, BriviraKey key, byte[] iv, String mechanism) throws CFM2Exception {
		return wrapKey(getWrapMechanism(mechanism), 0, wrappingKey, key, iv, 0);
	}

	/**
	 * Unwraps a key with an AES key.
	 * @param  unwrappingKey     BriviraKey - AES unwrapping key.
	 * @param  wrappedKey        byte[] - the wrapped key.
	 * @param  algorithm         String - algorithm of the wrapped key.
	 * @param  wrappedKeyType    int - Cipher.SECRET_KEY, PRIVATE_KEY or PUBLIC_KEY.
	 * @param  spec              BriviraKeyGenAlgorithmParameterSpec - label and flags of the new key, or null.
	 * @param  mechanism         String - "aeswrapnopadding" or "aeswrapwithzeropadding".
	 * @param  iv                byte[] - 8-byte initial value, null for the mechanism's default.
	 * @return the unwrapped key.
	 */
	public static Key aesUnwrapKey(BriviraKey unwrappingKey, byte[] wrappedKey, String algorithm, int wrappedKeyType,
			BriviraKeyGenAlgorithmParameterSpec spec, String mechanism, byte[] iv) throws CFM2Exception, NoSuchAlgorithmException {
		return unwrapKey(getWrapMechanism(mechanism), 0, unwrappingKey, wrappedKey, algorithm, wrappedKeyType, spec, iv, 0);
	}

	/**
	 * Wraps a key with a DES3 key.
	 * @param  wrappingKey  BriviraDES3Key - DES3 wrapping key.
	 * @param  key          BriviraKey - key to wrap.
	 * @param  mechanism    String - "des3wrapnopadding".
	 * @param  iv           byte[] - 4-byte initial value.
	 * @return the wrapped key.
	 */
	public static byte[] desWrapKey(BriviraDES3Key wrappingKey, BriviraKey key, String mechanism, byte[] iv) throws CFM2Exception {
		return wrapKey(getWrapMechanism(mechanism), 0, wrappingKey, key, iv, 0);
	}

	/**
	 * Unwraps a key with a DES3 key; the arguments are as for aesUnwrapKey.
	 */
	public static Key desUnwrapKey(BriviraKey unwrappingKey, byte[] wrappedKey, String algorithm, int wrappedKeyType,
			BriviraKeyGenAlgorithmParameterSpec spec, String mechanism, byte[] iv) throws CFM2Exception, NoSuchAlgorithmException {
		return unwrapKey(getWrapMechanism(mechanism), 0, unwrappingKey, wrappedKey, algorithm, wrappedKeyType, spec, iv, 0);
	}

	/**
	 * Wraps a key with AES-GCM.
	 * @param  wrappingKey  BriviraKey - AES wrapping key.
	 * @param  key          BriviraKey - key to wrap.
	 * @param  iv           byte[12] - all zero: receives the IV the HSM chose.
	 * @param  mechanism    String - "aesgcmwrapnopadding".
	 * @param  tagBits      int - tag length in bits.
	 * @return the wrapped key followed by the tag.
	 */
	public static byte[] aesGcmWrapKey(BriviraKey wrappingKey, BriviraKey key, byte[] iv, String mechanism, int tagBits)
			throws CFM2Exception {
		return wrapKey(getWrapMechanism(mechanism), 0, wrappingKey, key, iv, tagBits);
	}

	/**
	 * Unwraps a key with AES-GCM; the arguments are as for aesUnwrapKey, plus the 12-byte IV and
	 * the tag length in bits.
	 */
	public static Key aesGcmUnwrapKey(BriviraKey unwrappingKey, byte[] wrappedKey, String algorithm, int wrappedKeyType,
			BriviraKeyGenAlgorithmParameterSpec spec, String mechanism, byte[] iv, int tagBits)
			throws CFM2Exception, NoSuchAlgorithmException {
		return unwrapKey(getWrapMechanism(mechanism), 0, unwrappingKey, wrappedKey, algorithm, wrappedKeyType, spec, iv, tagBits);
	}

	/**
	 * Wraps a key with an RSA public key.
	 * @param  wrappingKey  BriviraRSAPublicKey - the wrapping key.
	 * @param  key          BriviraKey - key to wrap.
	 * @param  padding      String - PKCS1Padding, NoPadding or an OAEP padding name.
	 * @return the wrapped key.
	 */
	public static byte[] rsaWrapKey(BriviraRSAPublicKey wrappingKey, BriviraKey key, String padding) throws CFM2Exception {
		return wrapKey(getRsaMechanism(padding), getOaepHashType(padding), wrappingKey, key, null, 0);
	}

	/**
	 * Unwraps a key with an RSA private key; the arguments are as for aesUnwrapKey, with the
	 * padding name in place of the mechanism.
	 */
	public static Key rsaUnwrapKey(BriviraRSAPrivateKey unwrappingKey, byte[] wrappedKey, String algorithm, int wrappedKeyType,
			BriviraKeyGenAlgorithmParameterSpec spec, String padding) throws CFM2Exception, NoSuchAlgorithmException {
		return unwrapKey(getRsaMechanism(padding), getOaepHashType(padding), unwrappingKey, wrappedKey, algorithm,
				wrappedKeyType, spec, null, 0);
	}

	/**
	 * Wraps a key with RSA-AES: a fresh AES key wrapped with RSA-OAEP, then the key wrapped with
	 * that AES key.
	 * @param  wrappingKey  BriviraRSAPublicKey - the wrapping key.
	 * @param  key          BriviraKey - key to wrap.
	 * @param  padding      String - OAEP padding name giving the hash.
	 * @return the wrapped key.
	 */
	public static byte[] rsaAesWrapKey(BriviraRSAPublicKey wrappingKey, BriviraKey key, String padding) throws CFM2Exception {
		return wrapKey(MECH_RSA_AES, getOaepHashType(padding), wrappingKey, key, null, 0);
	}

	/**
	 * Unwraps an RSA-AES wrapped key; the arguments are as for rsaUnwrapKey.
	 */
	public static Key rsaAesUnwrapKey(BriviraRSAPrivateKey unwrappingKey, byte[] wrappedKey, String algorithm,
			int wrappedKeyType, BriviraKeyGenAlgorithmParameterSpec spec, String padding)
			throws CFM2Exception, NoSuchAlgorithmException {
		return unwrapKey(MECH_RSA_AES, getOaepHashType(padding), unwrappingKey, wrappedKey, algorithm, wrappedKeyType, spec,
				null, 0);
	}

	/**
	 * Name of the digest of a hash type code, as MessageDigest knows it.
	 * @param  hashType  int - hash type code.
	 * @return the name, or null for an unknown code.
	 */
	public static String getMessageDigestName(int hashType) {
		switch (hashType) {
		case SHA1:
			return "SHA-1";
		case SHA256:
			return "SHA-256";
		case SHA384:
			return "SHA-384";
		case SHA512:
			return "SHA-512";
		case SHA224:
			return "SHA-224";
		default:
			return null;
		}
	}

	/**
	 * Object identifier of the digest of a hash type code, without tag and length.
	 * @param  hashType  int - hash type code.
	 * @return the OID, or null for an unknown code.
	 */
	public static byte[] getMessageDigestOID(int hashType) {
		switch (hashType) {
		case SHA1:
			return new byte[] { 0x2B, 0x0E, 0x03, 0x02, 0x1A };
		case SHA256:
			return new byte[] { 0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x01 };
		case SHA384:
			return new byte[] { 0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x02 };
		case SHA512:
			return new byte[] { 0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x03 };
		case SHA224:
			return new byte[] { 0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x04 };
		default:
			return null;
		}
	}

	/**
	 * Digest length of a hash type code.
	 * @param  hashType  int - hash type code.
	 * @return the length in bytes, 0 for an unknown code.
	 */
	public static int getHashLen(int hashType) {
		switch (hashType) {
		case SHA1:
			return 20;
		case SHA256:
			return 32;
		case SHA384:
			return 48;
		case SHA512:
			return 64;
		case SHA224:
			return 28;
		default:
			return 0;
		}
	}

	/** OID of the P-256 curve, without tag and length. */
	public static byte[] getEcCurvePrime256() {
		return BriviraECKey.getEcCurvePrime256();
	}

	/** OID of the P-384 curve, without tag and length. */
	public static byte[] getEcCurvePrime384() {
		return BriviraECKey.getEcCurvePrime384();
	}

	/** OID of the secp256k1 curve, without tag and length. */
	public static byte[] getEcCurveK256() {
		return EC_CURVE_K256.clone();
	}

	/** OID of EC public keys (id-ecPublicKey), without tag and length. */
	public static byte[] getEcPublicKeyOid() {
		return BriviraECKey.getEcPublicKeyOid();
	}

	/**
	 * Curve CId of a curve NID.
	 * @param  nid  int - curve NID (415, 715 or 714).
	 * @return the CId (2, 3 or 5), -1 for another NID.
	 */
	public static int getECCurveCId(int nid) {
		switch (nid) {
		case NID_P256:
			return CID_P256;
		case NID_P384:
			return CID_P384;
		case NID_K256:
			return CID_K256;
		default:
			return BriviraECKey.P_INVALID;
		}
	}

	/**
	 * Length of a curve's prime in bytes.
	 * @param  cid  int - curve CId.
	 * @return 32 or 48.
	 */
	public static int getCurvePrimeBytes(int cid) {
		return BriviraECKey.getCurvePrimeBytes(cid);
	}

	/**
	 * Domain parameters of a curve.
	 * @param  cid  int - curve CId (2 P-256, 3 P-384, 5 secp256k1).
	 * @return the parameters.
	 * @throws CFM2Exception status 0x60000085 for another CId.
	 */
	public static BriviraECKeyDomainParameters getECKeyDomainParameters(int cid) throws CFM2Exception {
		switch (cid) {
		case CID_P256:
			return new BriviraECKeyDomainParameters(
					hex("c49d360886e704936a6678e1139d26b7819f7e90"),
					hex("ffffffff00000001000000000000000000000000ffffffffffffffffffffffff"),
					hex("6b17d1f2e12c4247f8bce6e563a440f277037d812deb33a0f4a13945d898c296"),
					hex("4fe342e2fe1a7f9b8ee7eb4a7c0f9e162bce33576b315ececbb6406837bf51f5"),
					hex("ffffffff00000001000000000000000000000000fffffffffffffffffffffffc"),
					hex("5ac635d8aa3a93e7b3ebbd55769886bc651d06b0cc53b0f63bce3c3e27d2604b"),
					hex("ffffffff00000000ffffffffffffffffbce6faada7179e84f3b9cac2fc632551"), 1);
		case CID_P384:
			return new BriviraECKeyDomainParameters(
					hex("a335926aa319a27a1d00896a6773a4827acdac73"),
					hex("fffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffeffffffff0000000000000000ffffffff"),
					hex("aa87ca22be8b05378eb1c71ef320ad746e1d3b628ba79b9859f741e082542a385502f25dbf55296c3a545e3872760ab7"),
					hex("3617de4a96262c6f5d9e98bf9292dc29f8f41dbd289a147ce9da3113b5f0b8c00a60b1ce1d7e819d7a431d7c90ea0e5f"),
					hex("fffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffeffffffff0000000000000000fffffffc"),
					hex("b3312fa7e23ee7e4988e056be3f82d19181d9c6efe8141120314088f5013875ac656398d8a2ed19d2a85c8edd3ec2aef"),
					hex("ffffffffffffffffffffffffffffffffffffffffffffffffc7634d81f4372ddf581a0db248b0a77aecec196accc52973"), 1);
		case CID_K256:
			return new BriviraECKeyDomainParameters(
					new byte[0],
					hex("fffffffffffffffffffffffffffffffffffffffffffffffffffffffefffffc2f"),
					hex("79be667ef9dcbbac55a06295ce870b07029bfcdb2dce28d959f2815b16f81798"),
					hex("483ada7726a3c4655da4fbfc0e1108a8fd17b448a68554199c47d08ffb10d4b8"),
					new byte[] { 0 },
					new byte[] { 7 },
					hex("fffffffffffffffffffffffffffffffebaaedce6af48a03bbfd25e8cd0364141"), 1);
		default:
			throw new CFM2Exception(RET_EC_UNSUPPORTED_CURVE, "getECKeyDomainParameters");
		}
	}

	private static byte[] hex(String s) {
		return SizeUtil.bigIntToRawBytes(new BigInteger(s, 16), s.length() / 2);
	}

	/** Curve OID of a curve CId, null for another CId. */
	private static byte[] getCurveOid(int cid) {
		switch (cid) {
		case CID_P256:
			return getEcCurvePrime256();
		case CID_P384:
			return getEcCurvePrime384();
		case CID_K256:
			return getEcCurveK256();
		default:
			return null;
		}
	}

	/** The uncompressed point 04||X||Y, each coordinate primeBytes long. */
	private static byte[] getPointBytes(ECPoint w, int primeBytes) {
		byte[] point = new byte[1 + 2 * primeBytes];
		point[0] = 4;
		System.arraycopy(SizeUtil.bigIntToRawBytes(w.getAffineX(), primeBytes), 0, point, 1, primeBytes);
		System.arraycopy(SizeUtil.bigIntToRawBytes(w.getAffineY(), primeBytes), 0, point, 1 + primeBytes, primeBytes);
		return point;
	}

	/**
	 * X.509 SubjectPublicKeyInfo encoding of an EC public key with a named curve.
	 * @param  w    ECPoint - the public point.
	 * @param  nid  int - curve NID.
	 * @return the DER encoding.
	 */
	public static byte[] getECPublicKeyEncoded(ECPoint w, int nid) {
		int cid = getECCurveCId(nid);
		return Encoder.encodeSequence(
				Encoder.encodeSequence(Encoder.encodeOid(getEcPublicKeyOid()), Encoder.encodeOid(getCurveOid(cid))),
				Encoder.encodeBitstring(getPointBytes(w, getCurvePrimeBytes(cid))));
	}

	/**
	 * X.509 SubjectPublicKeyInfo encoding of an RSA public key.
	 * @param  modulus         BigInteger - the modulus.
	 * @param  publicExponent  BigInteger - the public exponent.
	 * @return the DER encoding.
	 */
	public static byte[] getRSAPublicKeyEncoded(BigInteger modulus, BigInteger publicExponent) {
		return Encoder.encodeSequence(
				Encoder.encodeSequence(Encoder.encodeOid(BriviraRSAKey.getRsaOid()), Encoder.encodeNull()),
				Encoder.encodeBitstring(Encoder.encodeSequence(Encoder.encodePositiveBigInteger(modulus),
						Encoder.encodePositiveBigInteger(publicExponent))));
	}

	/**
	 * Reads an X.509 encoded EC public key of a supported curve.
	 * @param  keySpec  X509EncodedKeySpec - the encoded key.
	 * @return the point and curve parameters.
	 */
	public static ECPublicKeySpec convertX509ToECPublicKeySpec(X509EncodedKeySpec keySpec) throws InvalidKeySpecException {
		byte[] encoded = keySpec.getEncoded();
		try {
			SequenceTag root = (SequenceTag) new Parser().parse(ByteBuffer.wrap(encoded), encoded.length);
			SequenceTag algorithm = (SequenceTag) root.elementAt(0);
			if (!Arrays.equals(((ObjectidTag) algorithm.elementAt(0)).getId(), getEcPublicKeyOid())) {
				throw new InvalidKeySpecException(MessageUtil.getError("KEY_FACTORY_INVALID_SPEC"));
			}
			byte[] curveOid = ((ObjectidTag) algorithm.elementAt(1)).getId();
			int cid = BriviraECKey.getCurveCId(curveOid);
			if (cid == BriviraECKey.P_INVALID) {
				throw new InvalidKeySpecException(MessageUtil.getError("EC_UNSUPPORTED_CURVE"));
			}
			// The contents start with the unused-bits byte, then 04, X and Y.
			byte[] point = ((BitstringTag) root.elementAt(1)).getContents();
			int len = getCurvePrimeBytes(cid);
			if (point.length != 2 + 2 * len || point[1] != 4) {
				throw new InvalidKeySpecException(MessageUtil.getError("KEY_FACTORY_INVALID_SPEC"));
			}
			ECPoint w = new ECPoint(new BigInteger(1, Arrays.copyOfRange(point, 2, 2 + len)),
					new BigInteger(1, Arrays.copyOfRange(point, 2 + len, point.length)));
			return new ECPublicKeySpec(w, BriviraECKey.getParams(curveOid));
		} catch (BriviraParserException | RuntimeException e) {
			throw new InvalidKeySpecException(e);
		}
	}

	/**
	 * Reads an X.509 encoded RSA public key.
	 * @param  keySpec  X509EncodedKeySpec - the encoded key.
	 * @return the modulus and public exponent.
	 */
	public static RSAPublicKeySpec convertX509ToRSAPublicKeySpec(X509EncodedKeySpec keySpec) throws InvalidKeySpecException {
		try {
			RSAPublicKey key = (RSAPublicKey) KeyFactory.getInstance("RSA", "SunRsaSign").generatePublic(keySpec);
			return new RSAPublicKeySpec(key.getModulus(), key.getPublicExponent());
		} catch (NoSuchAlgorithmException | NoSuchProviderException e) {
			throw new InvalidKeySpecException(e);
		}
	}

	/**
	 * Splits a PKCS#8 encoded RSA private key into its components. With m the modulus length in
	 * bytes and c = m/2, the result holds, each left-padded to its length: modulus (m), private
	 * exponent (m), q (c), dQ (c), p (c), dP (c), CRT coefficient (c), public exponent (m).
	 * @param  encoded      byte[] - the PKCS#8 encoding.
	 * @param  modulusSize  int[1] - returns m.
	 * @return the components.
	 */
	public static byte[] getRSAPrivateKeyComponents(byte[] encoded, int[] modulusSize) throws CFM2Exception {
		RSAPrivateCrtKey key;
		try {
			key = (RSAPrivateCrtKey) KeyFactory.getInstance("RSA", "SunRsaSign").generatePrivate(new PKCS8EncodedKeySpec(encoded));
		} catch (GeneralSecurityException | RuntimeException e) {
			logger.catching(e);
			throw new CFM2Exception(RET_FAILED, "getRSAPrivateKeyComponents");
		}
		int m = SizeUtil.bytesize(key.getModulus().bitLength());
		int c = m / 2;
		BigInteger[] components = { key.getModulus(), key.getPrivateExponent(), key.getPrimeQ(), key.getPrimeExponentQ(),
				key.getPrimeP(), key.getPrimeExponentP(), key.getCrtCoefficient(), key.getPublicExponent() };
		int[] sizes = { m, m, c, c, c, c, c, m };
		ByteBuffer out = ByteBuffer.allocate(3 * m + 5 * c);
		for (int i = 0; i < components.length; i++) {
			out.put(SizeUtil.bigIntToRawBytes(components[i], sizes[i]));
		}
		modulusSize[0] = m;
		return out.array();
	}

	/**
	 * Makes a self-signed X.509 certificate for a key pair, signed with the private key through the
	 * Brivira provider (SHA256withRSA or SHA256withECDSA). The subject and issuer hold the given
	 * fields; null or empty fields are left out.
	 * @param  privateKey    PrivateKey - Brivira private key that signs.
	 * @param  publicKey     PublicKey - the public key of the pair.
	 * @param  country       String - C.
	 * @param  state         String - ST.
	 * @param  city          String - L.
	 * @param  organization  String - O.
	 * @param  unit          String - OU.
	 * @param  commonName    String - CN.
	 * @return the certificate.
	 */
	public static Certificate getBriviraCertificate(PrivateKey privateKey, PublicKey publicKey, String country, String state,
			String city, String organization, String unit, String commonName) {
		try {
			boolean rsa = "RSA".equalsIgnoreCase(privateKey.getAlgorithm());
			byte[] signatureAlgorithm = rsa
					? Encoder.encodeSequence(Encoder.encodeOid(SHA256_WITH_RSA_OID), Encoder.encodeNull())
					: Encoder.encodeSequence(Encoder.encodeOid(SHA256_WITH_ECDSA_OID));

			// Attribute types 2.5.4.x: C 6, ST 8, L 7, O 10, OU 11, CN 3
			String[] values = { country, state, city, organization, unit, commonName };
			byte[] types = { 6, 8, 7, 10, 11, 3 };
			List<byte[]> rdns = new ArrayList<byte[]>();
			for (int i = 0; i < values.length; i++) {
				if (values[i] == null || values[i].isEmpty()) {
					continue;
				}
				byte[] value = types[i] == 6 ? Encoder.encodePrintableString(values[i])
						: encodeTagged((byte) 0x0C, values[i].getBytes(StandardCharsets.UTF_8));
				rdns.add(Encoder.encodeSet(Encoder.encodeSequence(Encoder.encodeOid(new byte[] { 0x55, 0x04, types[i] }), value)));
			}
			byte[] name = Encoder.encodeSequence(rdns.toArray(new byte[0][]));

			SimpleDateFormat utcTime = new SimpleDateFormat("yyMMddHHmmss'Z'");
			utcTime.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date notBefore = new Date();
			Date notAfter = new Date(notBefore.getTime() + 365L * 24 * 60 * 60 * 1000);
			byte[] validity = Encoder.encodeSequence(
					encodeTagged((byte) 0x17, utcTime.format(notBefore).getBytes(StandardCharsets.US_ASCII)),
					encodeTagged((byte) 0x17, utcTime.format(notAfter).getBytes(StandardCharsets.US_ASCII)));

			BigInteger serial = new BigInteger(63, new SecureRandom()).add(BigInteger.ONE);
			byte[] tbs = Encoder.encodeSequence(Encoder.encodePositiveBigInteger(serial), signatureAlgorithm, name, validity,
					name, publicKey.getEncoded());

			Signature signer = Signature.getInstance(rsa ? "SHA256withRSA" : "SHA256withECDSA", "Brivira");
			signer.initSign(privateKey);
			signer.update(tbs);
			byte[] certificate = Encoder.encodeSequence(tbs, signatureAlgorithm, Encoder.encodeBitstring(signer.sign()));

			return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(certificate));
		} catch (GeneralSecurityException e) {
			logger.catching(e);
			throw new RuntimeException(e);
		}
	}

	/** A DER item of the given tag around the contents. */
	private static byte[] encodeTagged(byte tag, byte[] contents) {
		byte[] item = Encoder.encodeOctectString(contents);
		item[0] = tag;
		return item;
	}
}
