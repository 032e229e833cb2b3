// Stands in for the HSM (a device these machines can't have): the operations its native library offers.
package hsmstub;

import static hsmstub.HsmState.*;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.RSAKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.math.ec.ECPoint;

/**
 * Stands in for the HSM (a device these machines can't have). The native library
 * (src/main/c/brivira_hsm.c) forwards each native method of com.brivira.cfm2 to the static method
 * of the same name and signature here. Each does its operation for real with the JDK's providers
 * (Bouncy Castle only where the JDK has none: secp256k1, GCM tags under 96 bits, PSS over a
 * given digest, the ECDH point) on the keys that HsmState keeps, fills the caller's out-arrays
 * and returns a status: 0, or one of the codes in HsmState.
 */
public final class Hsm {

	/** The JDK's own generator: the first provider's may be Brivira's, whose random numbers come from here. */
	private static final SecureRandom RANDOM;

	static {
		try {
			RANDOM = SecureRandom.getInstance("DRBG", "SUN");
		} catch (GeneralSecurityException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private Hsm() {
	}

	private interface Op {
		int run() throws Exception;
	}

	/** Runs an operation in an open session and turns its failure into a status. */
	private static int call(int sessionId, Op op) {
		try {
			partition(sessionId);
			return op.run();
		} catch (HsmError e) {
			return e.status;
		} catch (BadPaddingException e) {
			return ERR_BAD_DATA;
		} catch (IllegalBlockSizeException | IllegalArgumentException e) {
			return ERR_BAD_ARGUMENT;
		} catch (Exception e) {
			return ERR_FAILED;
		}
	}

	private static void put(byte[] out, byte[] value) {
		if (out == null || out.length < value.length) {
			throw new HsmError(ERR_BUFFER_TOO_SMALL);
		}
		System.arraycopy(value, 0, out, 0, value.length);
	}

	/** The two-call pattern: the length always goes back; with a null out only the length. */
	private static int putSized(byte[] value, byte[] out, int[] lengthOut) {
		lengthOut[0] = value.length;
		if (out == null) {
			return OK;
		}
		put(out, value);
		return OK;
	}

	/** Copies an RSA result into a modulus-sized buffer, right-aligned. */
	private static void putModulusSized(byte[] out, int modLength, byte[] value) {
		if (out == null || out.length < modLength || value.length > modLength) {
			throw new HsmError(ERR_BUFFER_TOO_SMALL);
		}
		Arrays.fill(out, 0, modLength - value.length, (byte) 0);
		System.arraycopy(value, 0, out, modLength - value.length, value.length);
	}

	private static KeyRecord newRecord(String label, int keyClass, int keyType, boolean extractable, boolean persist) {
		KeyRecord k = new KeyRecord();
		k.label = label;
		k.keyClass = keyClass;
		k.keyType = keyType;
		k.extractable = extractable;
		k.persistent = persist;
		k.local = true;
		return k;
	}

	/** The digest name of a hash type: SHA-1 2, SHA-256 3, SHA-384 4, SHA-512 5, SHA-224 6. */
	private static String hashName(int hashType) {
		switch (hashType) {
		case 2:
			return "SHA-1";
		case 3:
			return "SHA-256";
		case 4:
			return "SHA-384";
		case 5:
			return "SHA-512";
		case 6:
			return "SHA-224";
		default:
			throw new HsmError(ERR_KEY_TYPE);
		}
	}

	private static int modulusBytes(Key key) {
		return (((RSAKey) key).getModulus().bitLength() + 7) / 8;
	}

	// ================================================================ LoginManager

	/**
	 * Logs a crypto user in to a partition (hsm-users.properties): a new session id goes to
	 * sessionIdOut[0], the application id (this process's) to appIdOut[0].
	 */
	public static int login(String partition, String user, String password, int[] appIdOut, int[] sessionIdOut) {
		try {
			sessionIdOut[0] = HsmState.login(partition, user, password);
			appIdOut[0] = appId();
			return OK;
		} catch (HsmError e) {
			return e.status;
		} catch (Exception e) {
			return ERR_FAILED;
		}
	}

	// ================================================================ Cryptography

	/**
	 * AES or DES3 in CBC, ECB or CTR; operation is the ordinal of Cryptography.CipherOperations
	 * (1 AES_ENCRYPT_CBC, 2 AES_DECRYPT_CBC, 3 DES3_ENCRYPT_CBC, 4 DES3_DECRYPT_CBC, 5 to 8 the same
	 * in ECB, 9 AES_ENCRYPT_CTR, 10 AES_DECRYPT_CTR). Output is as long as the input. CTR counts in
	 * the IV's last 8 bytes, as the Java side carries it on.
	 */
	public static int processAESDES(int sessionId, byte[] input, byte[] output, byte[] iv, long keyHandle, int operation) {
		return call(sessionId, () -> {
			if (operation < 1 || operation > 10 || input == null || output == null) {
				throw new HsmError(ERR_BAD_ARGUMENT);
			}
			boolean aes = operation <= 2 || operation == 5 || operation == 6 || operation >= 9;
			boolean encrypt = operation % 2 == 1;
			SecretKeySpec key = secretKey(get(sessionId, keyHandle), aes ? TYPE_AES : TYPE_DES3);
			int block = aes ? 16 : 8;
			byte[] result;
			if (operation >= 9) {
				result = ctr(key, iv, input);
			} else {
				boolean cbc = operation <= 4;
				if (input.length % block != 0 || (cbc && (iv == null || iv.length < block))) {
					throw new HsmError(ERR_BAD_ARGUMENT);
				}
				Cipher c = Cipher.getInstance((aes ? "AES" : "DESede") + (cbc ? "/CBC/NoPadding" : "/ECB/NoPadding"), "SunJCE");
				int mode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
				if (cbc) {
					c.init(mode, key, new IvParameterSpec(iv, 0, block));
				} else {
					c.init(mode, key);
				}
				result = c.doFinal(input);
			}
			put(output, result);
			return OK;
		});
	}

	private static byte[] ctr(SecretKeySpec key, byte[] iv, byte[] input) throws Exception {
		if (iv == null || iv.length != 16) {
			throw new HsmError(ERR_BAD_ARGUMENT);
		}
		Cipher ecb = Cipher.getInstance("AES/ECB/NoPadding", "SunJCE");
		ecb.init(Cipher.ENCRYPT_MODE, key);
		byte[] counter = iv.clone();
		byte[] out = new byte[input.length];
		for (int off = 0; off < input.length; off += 16) {
			byte[] stream = ecb.doFinal(counter);
			for (int i = 0; i < 16 && off + i < input.length; i++) {
				out[off + i] = (byte) (input[off + i] ^ stream[i]);
			}
			for (int i = 15; i >= 8 && ++counter[i] == 0; i--) {
				// carry within the 8-byte counter
			}
		}
		return out;
	}

	/** AES key wrap (RFC 3394) of keyData under an AES key, with the two-call pattern. */
	public static int aesWrap(int session, long wrappingKey, byte[] keyData, byte[] output, int[] lengthOut) {
		return call(session, () -> putSized(wrap(1, 0, get(session, wrappingKey), keyData, null, 0), output, lengthOut));
	}

	/**
	 * AES-GCM with a 12-byte IV (the first 12 bytes of currentIv). operation 1 encrypts: output
	 * gets the ciphertext, aadTagOut the tag (its length is the tag length), and an all-zero IV
	 * is replaced by a random one written back into currentIv. Any other operation decrypts input
	 * with the tag in aadTag. outputLenOut[0] gets the bytes written.
	 */
	public static int processAESGCM(int session, int operation, byte[] input, byte[] output, int[] outputLenOut, byte[] aad,
			byte[] aadTag, byte[] aadTagOut, byte[] currentIv, long keyHandle) {
		return call(session, () -> {
			SecretKeySpec key = secretKey(get(session, keyHandle), TYPE_AES);
			if (input == null || currentIv == null || currentIv.length < 12) {
				throw new HsmError(ERR_BAD_ARGUMENT);
			}
			boolean encrypt = operation == 1;
			byte[] tag = encrypt ? aadTagOut : aadTag;
			if (encrypt) {
				randomIfZero(currentIv);
			}
			Cipher c = gcm(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, key, currentIv, tag.length * 8);
			if (aad != null && aad.length > 0) {
				c.updateAAD(aad);
			}
			if (encrypt) {
				byte[] r = c.doFinal(input);
				int n = r.length - tag.length;
				put(output, Arrays.copyOf(r, n));
				System.arraycopy(r, n, tag, 0, tag.length);
				outputLenOut[0] = n;
			} else {
				byte[] in = Arrays.copyOf(input, input.length + tag.length);
				System.arraycopy(tag, 0, in, input.length, tag.length);
				byte[] r = c.doFinal(in);
				put(output, r);
				outputLenOut[0] = r.length;
			}
			return OK;
		});
	}

	private static void randomIfZero(byte[] iv) {
		for (int i = 0; i < 12; i++) {
			if (iv[i] != 0) {
				return;
			}
		}
		byte[] fresh = new byte[12];
		RANDOM.nextBytes(fresh);
		System.arraycopy(fresh, 0, iv, 0, 12);
	}

	/** AES-GCM; SunJCE takes tags of 96 to 128 bits, Bouncy Castle the shorter ones. */
	private static Cipher gcm(int mode, SecretKeySpec key, byte[] iv, int tagBits) throws Exception {
		if (tagBits != 64 && tagBits != 96 && tagBits != 104 && tagBits != 112 && tagBits != 120 && tagBits != 128) {
			throw new HsmError(ERR_BAD_ARGUMENT);
		}
		Cipher c = tagBits >= 96 ? Cipher.getInstance("AES/GCM/NoPadding", "SunJCE") : Cipher.getInstance("AES/GCM/NoPadding", BC);
		c.init(mode, key, new GCMParameterSpec(tagBits, iv, 0, 12));
		return c;
	}

	/** Raw RSA (no padding) with the key's own exponent: public for a public key, private for a private one. */
	public static int modExpEnc(int sessionId, long keyHandle, int modLength, byte[] data, byte[] resultOut) {
		return call(sessionId, () -> rawRsa(sessionId, keyHandle, modLength, data, resultOut, Cipher.ENCRYPT_MODE));
	}

	/** Raw RSA (no padding) with the key's own exponent, as modExpEnc. */
	public static int modExpDec(int sessionId, long keyHandle, int modLength, byte[] data, byte[] resultOut) {
		return call(sessionId, () -> rawRsa(sessionId, keyHandle, modLength, data, resultOut, Cipher.DECRYPT_MODE));
	}

	private static int rawRsa(int sessionId, long keyHandle, int modLength, byte[] data, byte[] resultOut, int mode)
			throws Exception {
		Cipher c = Cipher.getInstance("RSA/ECB/NoPadding", "SunJCE");
		c.init(mode, rsaKey(get(sessionId, keyHandle)));
		putModulusSized(resultOut, modLength, c.doFinal(data));
		return OK;
	}

	/**
	 * PKCS#1 v1.5. mode 0 signs data (a DigestInfo, or raw data for NONEwithRSA) with a private
	 * key (block type 1); mode 1 encrypts data with a public key. resultOut gets modLength bytes.
	 */
	public static int pkcs1v15Enc(int sessionId, long keyHandle, int modLength, int mode, byte[] data, byte[] resultOut) {
		return call(sessionId, () -> {
			KeyRecord k = get(sessionId, keyHandle);
			byte[] r;
			if (mode == 0) {
				Signature s = Signature.getInstance("NONEwithRSA", "SunJCE");
				s.initSign(privateKey(require(k, CLASS_PRIVATE, TYPE_RSA)));
				s.update(data);
				r = s.sign();
			} else if (mode == 1) {
				Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
				c.init(Cipher.ENCRYPT_MODE, publicKey(require(k, CLASS_PUBLIC, TYPE_RSA)));
				r = c.doFinal(data);
			} else {
				throw new HsmError(ERR_BAD_ARGUMENT);
			}
			putModulusSized(resultOut, modLength, r);
			return OK;
		});
	}

	/**
	 * PKCS#1 v1.5. mode 0 opens a signature with a public key (block type 1) and gives what was
	 * signed; mode 1 decrypts with a private key (block type 2). The bytes go to resultOut, their
	 * count to responseLengthOut[0]; a block that does not decode gives 239.
	 */
	public static int pkcs1v15Dec(int sessionId, long keyHandle, int modLength, int mode, byte[] data, byte[] resultOut,
			int[] responseLengthOut) {
		return call(sessionId, () -> {
			KeyRecord k = get(sessionId, keyHandle);
			Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
			if (mode == 0) {
				c.init(Cipher.DECRYPT_MODE, publicKey(require(k, CLASS_PUBLIC, TYPE_RSA)));
			} else if (mode == 1) {
				c.init(Cipher.DECRYPT_MODE, privateKey(require(k, CLASS_PRIVATE, TYPE_RSA)));
			} else {
				throw new HsmError(ERR_BAD_ARGUMENT);
			}
			return decrypt(c, data, resultOut, responseLengthOut);
		});
	}

	private static int decrypt(Cipher c, byte[] data, byte[] resultOut, int[] responseLengthOut) throws Exception {
		byte[] r;
		try {
			r = c.doFinal(data);
		} catch (BadPaddingException | IllegalBlockSizeException e) {
			return RET_SIGNATURE_VERIFICATION_FAILED;
		}
		put(resultOut, r);
		responseLengthOut[0] = r.length;
		return OK;
	}

	private static Cipher oaep(int hashType, int mode, Key key) throws Exception {
		String hash = hashName(hashType);
		Cipher c = Cipher.getInstance("RSA/ECB/OAEPPadding", "SunJCE");
		c.init(mode, key, new OAEPParameterSpec(hash, "MGF1", new MGF1ParameterSpec(hash), PSource.PSpecified.DEFAULT));
		return c;
	}

	/** RSAES-OAEP encryption with a public key; mode is the hash type, for MGF1 too. */
	public static int pkcs1v22Enc(int sessionId, long keyHandle, int modLength, int mode, byte[] data, byte[] resultOut) {
		return call(sessionId, () -> {
			KeyRecord k = require(get(sessionId, keyHandle), CLASS_PUBLIC, TYPE_RSA);
			putModulusSized(resultOut, modLength, oaep(mode, Cipher.ENCRYPT_MODE, publicKey(k)).doFinal(data));
			return OK;
		});
	}

	/** RSAES-OAEP decryption with a private key; bad padding gives 239. */
	public static int pkcs1v22Dec(int sessionId, long keyHandle, int modLength, int mode, byte[] data, byte[] resultOut,
			int[] responseLengthOut) {
		return call(sessionId, () -> {
			KeyRecord k = require(get(sessionId, keyHandle), CLASS_PRIVATE, TYPE_RSA);
			return decrypt(oaep(mode, Cipher.DECRYPT_MODE, privateKey(k)), data, resultOut, responseLengthOut);
		});
	}

	/**
	 * ECDH: multiplies the peer's point by the private key's scalar; pubX and pubY get the
	 * resulting point. cid is the curve id (2 P-256, 3 P-384, 5 secp256k1) and must be the key's;
	 * prime, when given, must be the curve's prime.
	 */
	public static int ecdhAgreement(int sessionId, int cid, byte[] prime, byte[] peerPubX, byte[] peerPubY,
			long privKeyHandle, byte[] pubX, byte[] pubY) {
		return call(sessionId, () -> {
			KeyRecord k = require(get(sessionId, privKeyHandle), CLASS_PRIVATE, TYPE_EC);
			int nid = curveNidOfCid(cid);
			if (nid != k.curveNid) {
				throw new HsmError(ERR_KEY_TYPE);
			}
			X9ECParameters curve = curve(nid);
			if (prime != null && !curve.getCurve().getField().getCharacteristic().equals(new BigInteger(1, prime))) {
				throw new HsmError(ERR_BAD_ARGUMENT);
			}
			ECPoint peer = curve.getCurve().createPoint(new BigInteger(1, peerPubX), new BigInteger(1, peerPubY));
			if (!peer.isValid()) {
				throw new HsmError(ERR_BAD_ARGUMENT);
			}
			ECPoint shared = peer.multiply(((ECPrivateKey) privateKey(k)).getS()).normalize();
			if (shared.isInfinity()) {
				throw new HsmError(ERR_BAD_ARGUMENT);
			}
			int n = primeBytes(nid);
			put(pubX, fixed(shared.getAffineXCoord().toBigInteger(), n));
			put(pubY, fixed(shared.getAffineYCoord().toBigInteger(), n));
			return OK;
		});
	}

	// ================================================================ Generator

	/** An EC key pair on the curve with this NID (415 P-256, 715 P-384, 714 secp256k1). */
	public static int generateECKeyPair(int sessionId, int curveId, String publicLabel, String privateLabel,
			boolean extractable, boolean persist, long[] publicKeyHandleOut, long[] privateKeyHandleOut) {
		return call(sessionId, () -> {
			KeyPairGenerator g = ecKeyPairGenerator(curveId);
			g.initialize(new ECGenParameterSpec(curveName(curveId)), RANDOM);
			BigInteger s = ((ECPrivateKey) g.generateKeyPair().getPrivate()).getS();
			KeyRecord pub = newRecord(publicLabel, CLASS_PUBLIC, TYPE_EC, true, persist);
			KeyRecord priv = newRecord(privateLabel, CLASS_PRIVATE, TYPE_EC, extractable, persist);
			pub.curveNid = curveId;
			priv.curveNid = curveId;
			pub.material = ecX509(curveId, curve(curveId).getG().multiply(s));
			priv.material = ecPkcs8(curveId, s);
			priv.publicPart = pub.material;
			publicKeyHandleOut[0] = add(sessionId, pub);
			privateKeyHandleOut[0] = add(sessionId, priv);
			return OK;
		});
	}

	/** An RSA key pair of strength bits with this public exponent. */
	public static int generateRSAKeyPair(int sessionId, int strength, int publicExponent, String publicLabel,
			String privateLabel, boolean extractable, boolean persist, long[] publicKeyHandleOut,
			long[] privateKeyHandleOut) {
		return call(sessionId, () -> {
			if (strength < 1024 || publicExponent < 3 || publicExponent % 2 == 0) {
				throw new HsmError(ERR_BAD_ARGUMENT);
			}
			KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
			g.initialize(new RSAKeyGenParameterSpec(strength, BigInteger.valueOf(publicExponent)), RANDOM);
			KeyPair kp = g.generateKeyPair();
			KeyRecord pub = newRecord(publicLabel, CLASS_PUBLIC, TYPE_RSA, true, persist);
			KeyRecord priv = newRecord(privateLabel, CLASS_PRIVATE, TYPE_RSA, extractable, persist);
			pub.material = kp.getPublic().getEncoded();
			priv.material = kp.getPrivate().getEncoded();
			priv.publicPart = pub.material;
			publicKeyHandleOut[0] = add(sessionId, pub);
			privateKeyHandleOut[0] = add(sessionId, priv);
			return OK;
		});
	}

	/** An AES key of length bits (128, 192 or 256). */
	public static int generateAESKey(int sessionId, int length, String label, boolean extractable, boolean persist,
			long[] keyHandleOut) {
		return call(sessionId, () -> {
			if (length != 128 && length != 192 && length != 256) {
				throw new HsmError(ERR_BAD_ARGUMENT);
			}
			KeyGenerator g = KeyGenerator.getInstance("AES", "SunJCE");
			g.init(length, RANDOM);
			return addSecret(sessionId, TYPE_AES, g.generateKey().getEncoded(), label, extractable, persist, keyHandleOut);
		});
	}

	/** A triple-DES key (24 bytes with DES parity). */
	public static int generateDESKey(int sessionId, String label, boolean extractable, boolean persist, long[] keyHandleOut) {
		return call(sessionId, () -> {
			KeyGenerator g = KeyGenerator.getInstance("DESede", "SunJCE");
			g.init(168, RANDOM);
			return addSecret(sessionId, TYPE_DES3, g.generateKey().getEncoded(), label, extractable, persist, keyHandleOut);
		});
	}

	/** A generic secret of length bits (a multiple of 8, up to 6400): random bytes. */
	public static int generateGenericSecretKey(int sessionId, int length, String label, boolean extractable,
			boolean persist, long[] keyHandleOut) {
		return call(sessionId, () -> {
			if (length < 8 || length > 6400 || length % 8 != 0) {
				throw new HsmError(ERR_BAD_ARGUMENT);
			}
			byte[] value = new byte[length / 8];
			RANDOM.nextBytes(value);
			return addSecret(sessionId, TYPE_GENERIC, value, label, extractable, persist, keyHandleOut);
		});
	}

	private static int addSecret(int sessionId, int type, byte[] value, String label, boolean extractable, boolean persist,
			long[] keyHandleOut) {
		KeyRecord k = newRecord(label, CLASS_SECRET, type, extractable, persist);
		k.material = value;
		keyHandleOut[0] = add(sessionId, k);
		return OK;
	}

	// ================================================================ ImportKey

	/**
	 * Creates a key from its data (a raw secret, PKCS#8 for a private key, X.509 for a public
	 * key); not local; a public key is always extractable.
	 */
	public static int importKey(int sessionId, int keyClass, int keyType, byte[] keyData, String label,
			boolean extractable, boolean persist, long[] keyHandleOut) {
		return call(sessionId, () -> {
			KeyRecord k = fromData(keyClass, keyType, keyData);
			keyHandleOut[0] = add(sessionId, labelled(k, label, extractable || keyClass == CLASS_PUBLIC, persist));
			return OK;
		});
	}

	private static KeyRecord labelled(KeyRecord k, String label, boolean extractable, boolean persist) {
		k.label = label;
		k.extractable = extractable;
		k.persistent = persist;
		k.local = false;
		return k;
	}

	// ================================================================ Util

	/** The key's attributes (see HsmState.attributes), with the two-call pattern. */
	public static int getKeyAttributes(int sessionId, long keyHandle, byte[] attributesOut, int[] lengthOut) {
		return call(sessionId, () -> putSized(attributes(get(sessionId, keyHandle)), attributesOut, lengthOut));
	}

	/** Makes a key persistent: it is kept in the store from now on. */
	public static int persistKey(int sessionId, long keyHandle) {
		return call(sessionId, () -> {
			KeyRecord k = get(sessionId, keyHandle);
			if (!k.persistent) {
				persist(k);
			}
			return OK;
		});
	}

	/** The key's value (see HsmState.exportValue), with the two-call pattern. */
	public static int exportKey(int sessionId, long keyHandle, byte[] keyOut, int[] lengthOut) {
		return call(sessionId, () -> putSized(exportValue(get(sessionId, keyHandle)), keyOut, lengthOut));
	}

	/**
	 * The handles of the partition's keys with this label (null: any), class and type (-1: any),
	 * in creation order. With a null or too short handlesOut only the count comes back.
	 */
	public static int findKeys(int sessionId, String label, int keyClass, int keyType, long[] handlesOut, int[] countOut) {
		return call(sessionId, () -> {
			List<Long> found = new ArrayList<>();
			for (KeyRecord k : all(sessionId)) {
				if ((label == null || label.equals(k.label)) && (keyClass == -1 || keyClass == k.keyClass)
						&& (keyType == -1 || keyType == k.keyType)) {
					found.add(k.handle);
				}
			}
			countOut[0] = found.size();
			if (handlesOut == null) {
				return OK;
			}
			if (handlesOut.length < found.size()) {
				return ERR_BUFFER_TOO_SMALL;
			}
			for (int i = 0; i < found.size(); i++) {
				handlesOut[i] = found.get(i);
			}
			return OK;
		});
	}

	/** The digest of data; digestOut must have the digest's length. */
	public static int generateHash(int sessionId, int hashType, byte[] data, byte[] digestOut) {
		return call(sessionId, () -> {
			MessageDigest md = MessageDigest.getInstance(hashName(hashType), "SUN");
			if (digestOut == null || digestOut.length != md.getDigestLength()) {
				throw new HsmError(ERR_BAD_ARGUMENT);
			}
			put(digestOut, md.digest(data == null ? new byte[0] : data));
			return OK;
		});
	}

	/** HMAC of data keyed with a secret key; macOut gets the MAC's first macOut.length bytes. */
	public static int generateHmac(int sessionId, int hashType, long keyHandle, byte[] data, byte[] macOut) {
		return call(sessionId, () -> {
			KeyRecord k = get(sessionId, keyHandle);
			if (k.keyClass != CLASS_SECRET) {
				throw new HsmError(ERR_KEY_TYPE);
			}
			Mac mac = Mac.getInstance("Hmac" + hashName(hashType).replace("-", ""), "SunJCE");
			mac.init(new SecretKeySpec(k.material, mac.getAlgorithm()));
			byte[] r = mac.doFinal(data == null ? new byte[0] : data);
			if (macOut == null || macOut.length > r.length) {
				throw new HsmError(ERR_BAD_ARGUMENT);
			}
			System.arraycopy(r, 0, macOut, 0, macOut.length);
			return OK;
		});
	}

	/** Fills randomOut with random bytes (one generator serves both kinds). */
	public static int secureRandom(int sessionId, boolean fips, byte[] randomOut) {
		return call(sessionId, () -> {
			RANDOM.nextBytes(randomOut);
			return OK;
		});
	}

	/**
	 * Wraps the value of an extractable private or secret key (its exportKey value) with the
	 * mechanism (see wrap), with the two-call pattern.
	 */
	public static int wrapKey(int sessionId, int mechanism, int hashType, long wrappingKeyHandle, long keyHandle, byte[] iv,
			int tagBits, byte[] wrappedOut, int[] lengthOut) {
		return call(sessionId, () -> {
			KeyRecord k = get(sessionId, keyHandle);
			if (k.keyClass == CLASS_PUBLIC) {
				throw new HsmError(ERR_BAD_ARGUMENT);
			}
			byte[] data = exportValue(k);
			// the size call leaves a GCM IV as it is
			byte[] ivUsed = wrappedOut == null && iv != null ? iv.clone() : iv;
			return putSized(wrap(mechanism, hashType, get(sessionId, wrappingKeyHandle), data, ivUsed, tagBits), wrappedOut,
					lengthOut);
		});
	}

	/**
	 * Unwraps a key value with the mechanism (see wrap) and creates from it a private (PKCS#8) or
	 * secret (raw) key of keyClass and keyType, not local.
	 */
	public static int unwrapKey(int sessionId, int mechanism, int hashType, long unwrappingKeyHandle, byte[] wrapped,
			byte[] iv, int tagBits, int keyClass, int keyType, String label, boolean extractable, boolean persist,
			long[] keyHandleOut) {
		return call(sessionId, () -> {
			if (keyClass != CLASS_PRIVATE && keyClass != CLASS_SECRET) {
				throw new HsmError(ERR_BAD_ARGUMENT);
			}
			byte[] data = unwrap(mechanism, hashType, get(sessionId, unwrappingKeyHandle), wrapped, iv, tagBits);
			keyHandleOut[0] = add(sessionId, labelled(fromData(keyClass, keyType, data), label, extractable, persist));
			return OK;
		});
	}

	/**
	 * The wrap mechanisms: 1 AES key wrap (RFC 3394, iv: an 8-byte initial value or null), 2 AES
	 * key wrap with padding (RFC 5649), 3 the RFC 3394 algorithm over DESede with 4-byte
	 * semiblocks (iv: a 4-byte initial value or null), 4 AES-GCM (12-byte IV, all zero: a random
	 * one written back; output ciphertext and tag), 5 RSA PKCS#1 v1.5, 6 RSA OAEP (hashType for
	 * OAEP and MGF1), 7 raw RSA, 8 RSA-AES (a fresh AES-256 key under OAEP, then the data under it
	 * with mechanism 2).
	 */
	private static byte[] wrap(int mechanism, int hashType, KeyRecord w, byte[] data, byte[] iv, int tagBits) throws Exception {
		switch (mechanism) {
		case 1:
		case 2:
			return keyWrap(Cipher.ENCRYPT_MODE, mechanism, secretKey(w, TYPE_AES), iv, data);
		case 3:
			return desWrap(secretKey(w, TYPE_DES3), iv, data);
		case 4:
			SecretKeySpec key = secretKey(w, TYPE_AES);
			if (iv == null || iv.length != 12) {
				throw new HsmError(ERR_BAD_ARGUMENT);
			}
			randomIfZero(iv);
			return gcm(Cipher.ENCRYPT_MODE, key, iv, tagBits).doFinal(data);
		case 5:
		case 6:
		case 7:
			return rsaWrap(Cipher.ENCRYPT_MODE, mechanism, hashType, publicKey(require(w, CLASS_PUBLIC, TYPE_RSA)), data);
		case 8:
			PublicKey pub = publicKey(require(w, CLASS_PUBLIC, TYPE_RSA));
			byte[] aesKey = new byte[32];
			RANDOM.nextBytes(aesKey);
			byte[] head = rsaWrap(Cipher.ENCRYPT_MODE, 6, hashType, pub, aesKey);
			byte[] tail = keyWrap(Cipher.ENCRYPT_MODE, 2, new SecretKeySpec(aesKey, "AES"), null, data);
			byte[] out = Arrays.copyOf(head, head.length + tail.length);
			System.arraycopy(tail, 0, out, head.length, tail.length);
			return out;
		default:
			throw new HsmError(ERR_BAD_ARGUMENT);
		}
	}

	private static byte[] unwrap(int mechanism, int hashType, KeyRecord u, byte[] wrapped, byte[] iv, int tagBits)
			throws Exception {
		if (wrapped == null) {
			throw new HsmError(ERR_BAD_ARGUMENT);
		}
		switch (mechanism) {
		case 1:
		case 2:
			return keyWrap(Cipher.DECRYPT_MODE, mechanism, secretKey(u, TYPE_AES), iv, wrapped);
		case 3:
			return desUnwrap(secretKey(u, TYPE_DES3), iv, wrapped);
		case 4:
			SecretKeySpec key = secretKey(u, TYPE_AES);
			if (iv == null || iv.length != 12) {
				throw new HsmError(ERR_BAD_ARGUMENT);
			}
			return gcm(Cipher.DECRYPT_MODE, key, iv, tagBits).doFinal(wrapped);
		case 5:
		case 6:
		case 7:
			return rsaWrap(Cipher.DECRYPT_MODE, mechanism, hashType, privateKey(require(u, CLASS_PRIVATE, TYPE_RSA)), wrapped);
		case 8:
			Key priv = privateKey(require(u, CLASS_PRIVATE, TYPE_RSA));
			int n = modulusBytes(priv);
			if (wrapped.length <= n) {
				throw new HsmError(ERR_BAD_DATA);
			}
			byte[] aesKey = rsaWrap(Cipher.DECRYPT_MODE, 6, hashType, priv, Arrays.copyOf(wrapped, n));
			return keyWrap(Cipher.DECRYPT_MODE, 2, new SecretKeySpec(aesKey, "AES"), null, Arrays.copyOfRange(wrapped, n, wrapped.length));
		default:
			throw new HsmError(ERR_BAD_ARGUMENT);
		}
	}

	/** RFC 3394 (mechanism 1) or RFC 5649 (2) with SunJCE; an integrity failure gives bad data. */
	private static byte[] keyWrap(int mode, int mechanism, SecretKeySpec key, byte[] iv, byte[] data) throws Exception {
		Cipher c = Cipher.getInstance(mechanism == 1 ? "AES/KW/NoPadding" : "AES/KWP/NoPadding", "SunJCE");
		if (iv != null) {
			c.init(mode, key, new IvParameterSpec(iv));
		} else {
			c.init(mode, key);
		}
		try {
			return c.doFinal(data);
		} catch (IllegalBlockSizeException e) {
			throw new HsmError(mode == Cipher.ENCRYPT_MODE ? ERR_BAD_ARGUMENT : ERR_BAD_DATA);
		}
	}

	/** RSA PKCS#1 v1.5 (5), OAEP (6) or raw (7; unwrapping strips the leading zero bytes). */
	private static byte[] rsaWrap(int mode, int mechanism, int hashType, Key key, byte[] data) throws Exception {
		Cipher c;
		if (mechanism == 6) {
			c = oaep(hashType, mode, key);
		} else {
			c = Cipher.getInstance(mechanism == 5 ? "RSA/ECB/PKCS1Padding" : "RSA/ECB/NoPadding", "SunJCE");
			c.init(mode, key);
		}
		byte[] r = c.doFinal(data);
		if (mechanism == 7 && mode == Cipher.DECRYPT_MODE) {
			int i = 0;
			while (i < r.length && r[i] == 0) {
				i++;
			}
			r = Arrays.copyOfRange(r, i, r.length);
		}
		return r;
	}

	private static final byte[] DES_WRAP_IV = { (byte) 0xA6, (byte) 0xA6, (byte) 0xA6, (byte) 0xA6 };

	/** The RFC 3394 wrap with DESede (ECB) as its 64-bit block cipher: 4-byte semiblocks. */
	private static byte[] desWrap(SecretKeySpec key, byte[] iv, byte[] data) throws Exception {
		if (data == null || data.length < 8 || data.length % 4 != 0 || (iv != null && iv.length != 4)) {
			throw new HsmError(ERR_BAD_ARGUMENT);
		}
		Cipher c = Cipher.getInstance("DESede/ECB/NoPadding", "SunJCE");
		c.init(Cipher.ENCRYPT_MODE, key);
		int n = data.length / 4;
		byte[] out = new byte[data.length + 4];
		System.arraycopy(iv != null ? iv : DES_WRAP_IV, 0, out, 0, 4);
		System.arraycopy(data, 0, out, 4, data.length);
		byte[] b = new byte[8];
		for (int j = 0; j <= 5; j++) {
			for (int i = 1; i <= n; i++) {
				System.arraycopy(out, 0, b, 0, 4);
				System.arraycopy(out, 4 * i, b, 4, 4);
				b = c.doFinal(b);
				xorCounter(b, n * j + i);
				System.arraycopy(b, 0, out, 0, 4);
				System.arraycopy(b, 4, out, 4 * i, 4);
			}
		}
		return out;
	}

	private static byte[] desUnwrap(SecretKeySpec key, byte[] iv, byte[] wrapped) throws Exception {
		if (wrapped.length < 12 || wrapped.length % 4 != 0 || (iv != null && iv.length != 4)) {
			throw new HsmError(ERR_BAD_ARGUMENT);
		}
		Cipher c = Cipher.getInstance("DESede/ECB/NoPadding", "SunJCE");
		c.init(Cipher.DECRYPT_MODE, key);
		int n = wrapped.length / 4 - 1;
		byte[] r = wrapped.clone();
		byte[] b = new byte[8];
		for (int j = 5; j >= 0; j--) {
			for (int i = n; i >= 1; i--) {
				System.arraycopy(r, 0, b, 0, 4);
				xorCounter(b, n * j + i);
				System.arraycopy(r, 4 * i, b, 4, 4);
				b = c.doFinal(b);
				System.arraycopy(b, 0, r, 0, 4);
				System.arraycopy(b, 4, r, 4 * i, 4);
			}
		}
		if (!MessageDigest.isEqual(Arrays.copyOf(r, 4), iv != null ? iv : DES_WRAP_IV)) {
			throw new HsmError(ERR_BAD_DATA);
		}
		return Arrays.copyOfRange(r, 4, r.length);
	}

	/** XORs the step counter t into the first 4 bytes (big-endian). */
	private static void xorCounter(byte[] b, int t) {
		for (int i = 0; i < 4; i++) {
			b[i] ^= (byte) (t >>> (24 - 8 * i));
		}
	}

	// ================================================================ Signatures

	/**
	 * Signs a digest: mechanism 1 ECDSA (data already fitted to the curve, signature DER, its
	 * length in lengthOut[0]), mechanism 2 RSASSA-PSS (hashType for the hash and MGF1, salt as
	 * long as the hash; signatureOut gets the modulus length).
	 */
	public static int sign(int sessionId, int mechanism, long keyHandle, int hashType, byte[] data, byte[] signatureOut,
			int[] lengthOut) {
		return call(sessionId, () -> {
			KeyRecord k = get(sessionId, keyHandle);
			if (mechanism == 1) {
				Signature s = ecdsa(require(k, CLASS_PRIVATE, TYPE_EC).curveNid);
				s.initSign(privateKey(k));
				s.update(data);
				byte[] r = s.sign();
				lengthOut[0] = r.length;
				put(signatureOut, r);
			} else if (mechanism == 2) {
				Signature s = pss(hashType);
				s.initSign(privateKey(require(k, CLASS_PRIVATE, TYPE_RSA)));
				s.update(data);
				byte[] r = s.sign();
				putModulusSized(signatureOut, signatureOut == null ? 0 : signatureOut.length, r);
				lengthOut[0] = signatureOut.length;
			} else {
				throw new HsmError(ERR_BAD_ARGUMENT);
			}
			return OK;
		});
	}

	/** Verifies a signature of a digest (mechanisms as sign): 0, or 64 (ECDSA) / 27 (PSS) when it does not verify. */
	public static int verify(int sessionId, int mechanism, long keyHandle, int hashType, byte[] data, byte[] signature) {
		return call(sessionId, () -> {
			KeyRecord k = get(sessionId, keyHandle);
			Signature s;
			int mismatch;
			if (mechanism == 1) {
				s = ecdsa(require(k, CLASS_PUBLIC, TYPE_EC).curveNid);
				mismatch = ERR_SIGNATURE_MISMATCH;
			} else if (mechanism == 2) {
				s = pss(hashType);
				require(k, CLASS_PUBLIC, TYPE_RSA);
				mismatch = ERR_PSS_MISMATCH;
			} else {
				throw new HsmError(ERR_BAD_ARGUMENT);
			}
			s.initVerify(publicKey(k));
			s.update(data);
			try {
				return s.verify(signature) ? OK : mismatch;
			} catch (SignatureException e) {
				return mismatch;
			}
		});
	}

	/** ECDSA over a given digest: SunEC, Bouncy Castle for secp256k1. */
	private static Signature ecdsa(int nid) throws Exception {
		return nid == NID_K256 ? Signature.getInstance("NONEwithECDSA", BC) : Signature.getInstance("NONEwithECDSA", "SunEC");
	}

	/** RSASSA-PSS over a given digest: the JDK's PSS hashes the message itself, so Bouncy Castle's raw PSS. */
	private static Signature pss(int hashType) throws Exception {
		String hash = hashName(hashType);
		Signature s = Signature.getInstance("NONEwithRSASSA-PSS", BC);
		int len = MessageDigest.getInstance(hash, "SUN").getDigestLength();
		s.setParameter(new PSSParameterSpec(hash, "MGF1", new MGF1ParameterSpec(hash), len, 1));
		return s;
	}
}
