/*
 * Calls the low-level Cryptography methods directly, after one login through HsmTestSupport and
 * the creation of one AES-256 and one DES key on the HSM. Symmetric results are compared with
 * SunJCE, which is given each key's getEncoded bytes. RSA is checked by round trips in both
 * directions between the HSM and the JDK. The last test refuses a login and then expects the next
 * call to run under a new session, so the shared LoginManager state changes for everything that
 * runs after it in the same JVM.
 */
package com.brivira.cfm2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivira.HsmTestSupport;
import com.brivira.cfm2.Cryptography.CipherOperations;
import com.brivira.key.BriviraKey;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

@SuppressWarnings("deprecation")
class CryptographyTest {

	/**
	 * DATA is exactly 32 bytes: two AES blocks or four DES blocks, so the NoPadding calls need no
	 * padding. IV reuses its first 16 bytes.
	 */
	private static final byte[] DATA = "thirty-two bytes of data to use.".getBytes();
	private static final byte[] IV = Arrays.copyOf(DATA, 16);

	private static SecretKey aes;
	private static SecretKey des;

	@BeforeAll
	static void keys() throws Exception {
		HsmTestSupport.login();
		aes = (SecretKey) Generator.generateAESKey(256, "cfm2-aes", true, false);
		des = Generator.generateDESKey("cfm2-des", true, false);
	}

	/**
	 * Gives the SunJCE reference result from the key's encoded bytes. A null iv passes a null
	 * parameter spec, which is what ECB needs.
	 */
	private static byte[] jdk(String transformation, SecretKey key, byte[] iv, byte[] input) throws Exception {
		Cipher c = Cipher.getInstance(transformation, "SunJCE");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getEncoded(), key.getAlgorithm()), iv == null ? null : new IvParameterSpec(iv));
		return c.doFinal(input);
	}

	@Test
	void processAESDES() throws Exception {
		byte[] encrypted = new byte[DATA.length];
		// Output buffers are sized to the input. The refusal test below shows that a shorter one
		// is rejected.
		Cryptography.processAESDES(CipherOperations.AES_ENCRYPT_CBC, DATA, encrypted, IV, aes);
		assertArrayEquals(jdk("AES/CBC/NoPadding", aes, IV, DATA), encrypted);
		byte[] decrypted = new byte[DATA.length];
		Cryptography.processAESDES(CipherOperations.AES_DECRYPT_CBC, encrypted, decrypted, IV, aes);
		assertArrayEquals(DATA, decrypted);

		// the int codes pick the CBC operations
		byte[] iv = Arrays.copyOf(IV, 8);
		Cryptography.processAESDES(Cryptography.DES_ENCRYPT, DATA, encrypted, iv, des);
		assertArrayEquals(jdk("DESede/CBC/NoPadding", des, iv, DATA), encrypted);
		Cryptography.processAESDES(Cryptography.DES_DECRYPT, encrypted, decrypted, iv, des);
		assertArrayEquals(DATA, decrypted);
	}

	@Test
	void processAESDESRefusesBadArguments() throws Exception {
		byte[] out = new byte[DATA.length];
		// Code 5 is neither of the int codes used above.
		assertThrows(IllegalArgumentException.class, () -> Cryptography.processAESDES(5, DATA, out, IV, aes));
		assertThrows(IllegalArgumentException.class,
				() -> Cryptography.processAESDES(CipherOperations.INVALID_OPERATION, DATA, out, IV, aes));
		assertThrows(IllegalArgumentException.class, () -> Cryptography.processAESDES(Cryptography.AES_ENCRYPT, DATA, out, IV, null));
		// A 16-byte output buffer is shorter than the 32-byte input.
		assertThrows(IllegalArgumentException.class,
				() -> Cryptography.processAESDES(Cryptography.AES_ENCRYPT, DATA, new byte[16], IV, aes));
		// 20 is not a multiple of the 16-byte AES block, and 12 is not a multiple of the 8-byte
		// DES block.
		assertThrows(IllegalArgumentException.class,
				() -> Cryptography.processAESDES(Cryptography.AES_ENCRYPT, new byte[20], new byte[20], IV, aes));
		assertThrows(IllegalArgumentException.class,
				() -> Cryptography.processAESDES(Cryptography.DES_ENCRYPT, new byte[12], new byte[12], IV, des));
	}

	@Test
	void aesWrapAgreesWithTheJdk() throws Exception {
		// The JDK wraps the same 32 bytes treated as an AES key. Equal output, 40 bytes (32 plus
		// 8), shows that aesWrap uses the same wrapping algorithm over raw bytes.
		Cipher jdk = Cipher.getInstance("AESWrap", "SunJCE");
		jdk.init(Cipher.WRAP_MODE, new SecretKeySpec(aes.getEncoded(), "AES"));
		assertArrayEquals(jdk.wrap(new SecretKeySpec(DATA, "AES")), Cryptography.aesWrap((BriviraKey) aes, DATA));
	}

	@Test
	void processAESGCM() throws Exception {
		byte[] aad = Arrays.copyOf(DATA, 5);
		// The HSM writes the IV it draws into this zeroed 16-byte buffer, and the assert checks
		// that its first 12 bytes are not all zero. The encrypted buffer leaves 16 spare bytes.
		// The tag comes back in the sixth argument when encrypting and is checked from the fifth
		// when decrypting.
		byte[] iv = new byte[16];
		byte[] encrypted = new byte[DATA.length + 16];
		byte[] tag = new byte[16];
		Cryptography.processAESGCM(Cipher.ENCRYPT_MODE, DATA, encrypted, aad, null, tag, iv, aes);
		assertFalse(Arrays.equals(new byte[12], Arrays.copyOf(iv, 12)), "the HSM draws an IV");
		byte[] decrypted = new byte[DATA.length];
		// Decryption gets only the 32 ciphertext bytes; the tag is passed separately.
		byte[] noTag = Arrays.copyOf(encrypted, DATA.length);
		Cryptography.processAESGCM(Cipher.DECRYPT_MODE, noTag, decrypted, aad, tag, new byte[16], iv, aes);
		assertArrayEquals(DATA, decrypted);
		// Flipping one tag bit must make decryption fail with the exact status 0x30000007.
		tag[0] ^= 1;
		CFM2Exception e = assertThrows(CFM2Exception.class,
				() -> Cryptography.processAESGCM(Cipher.DECRYPT_MODE, noTag, decrypted, aad, tag, new byte[16], iv, aes));
		assertEquals(0x30000007, e.getStatus());
	}

	@Test
	void rsaCalls() throws Exception {
		// A 2048-bit key has a 256-byte modulus, which is why the buffers are 256 bytes and 256 is
		// passed as the length to each RSA call.
		KeyPair pair = Generator.generateRSAKeyPair(2048, BigInteger.valueOf(65537), "cfm2-pub", "cfm2-priv", false, false);
		RSAPublicKey pub = (RSAPublicKey) pair.getPublic();
		long pubHandle = ((BriviraKey) pub).getHandle();
		long privHandle = ((BriviraKey) pair.getPrivate()).getHandle();
		byte[] out = new byte[256];
		byte[] result = new byte[256];
		// A one-element array that the calls fill with the result length, since result itself
		// stays 256 bytes.
		int[] length = new int[1];

		// a SHA-256 DigestInfo, signed by the HSM and verified by the JDK
		byte[] digestInfo = Arrays.copyOf(new BigInteger("3031300d060960864801650304020105000420", 16).toByteArray(), 51);
		System.arraycopy(MessageDigest.getInstance("SHA-256").digest(DATA), 0, digestInfo, 19, 32);
		Cryptography.rsaSign(privHandle, 256, digestInfo, out);
		// NONEwithRSA verifies the given bytes as they are, so rsaSign must itself apply the
		// PKCS#1 v1.5 signature padding around the DigestInfo.
		Signature jdkVerify = Signature.getInstance("NONEwithRSA", "SunJCE");
		jdkVerify.initVerify(pub);
		jdkVerify.update(digestInfo);
		assertTrue(jdkVerify.verify(out));
		// rsaVerify returns the unpadded signed block, so length[0] comes back as 51.
		Cryptography.rsaVerify(pubHandle, 256, out, result, length);
		assertArrayEquals(digestInfo, Arrays.copyOf(result, length[0]));

		Cipher jdk = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
		jdk.init(Cipher.ENCRYPT_MODE, pub);
		// Each padding is checked both ways: HSM decryption of JDK output, then an HSM-only round
		// trip.
		Cryptography.pkcs1v15Dec(privHandle, 256, jdk.doFinal(DATA), result, length);
		assertArrayEquals(DATA, Arrays.copyOf(result, length[0]));
		Cryptography.pkcs1v15Enc(pubHandle, 256, DATA, out);
		Cryptography.pkcs1v15Dec(privHandle, 256, out, result, length);
		assertArrayEquals(DATA, Arrays.copyOf(result, length[0]));

		jdk = Cipher.getInstance("RSA/ECB/OAEPPadding", "SunJCE");
		jdk.init(Cipher.ENCRYPT_MODE, pub, new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
		// Hash type 3 is the one the SHA-256 classes pass, matching the SHA-256/MGF1-SHA-256 OAEP
		// spec the JDK uses.
		Cryptography.pkcs1v22Dec(privHandle, 256, 3, jdk.doFinal(DATA), result, length);
		assertArrayEquals(DATA, Arrays.copyOf(result, length[0]));
		Cryptography.pkcs1v22Enc(pubHandle, 256, 3, DATA, out);
		Cryptography.pkcs1v22Dec(privHandle, 256, 3, out, result, length);
		assertArrayEquals(DATA, Arrays.copyOf(result, length[0]));

		// modExp is unpadded exponentiation: DATA read as an unsigned big-endian number, raised to
		// e mod n. Comparing as BigInteger ignores the leading zero bytes in the 256-byte buffers.
		Cryptography.modExpEnc((BriviraKey) pub, 256, DATA, out);
		assertEquals(new BigInteger(1, DATA).modPow(pub.getPublicExponent(), pub.getModulus()), new BigInteger(1, out));
		Cryptography.modExpDec((BriviraKey) pair.getPrivate(), 256, out, result);
		assertEquals(new BigInteger(1, DATA), new BigInteger(1, result));
	}

	@Test
	void aRefusedLoginIsFollowedByANewOne() throws Exception {
		// 0x60000083 is the invalid-credentials status seen in CFM2ExceptionTest. The ECB call
		// that follows must log in again from the brivira.* properties set by HsmTestSupport,
		// which gives a new session id.
		int session = LoginManager.getInstanceWithLogin().getSessionid();
		CFM2Exception e = assertThrows(CFM2Exception.class,
				() -> LoginManager.getInstance().login("PARTITION_1", "crypto_user", "wrong password"));
		assertEquals(0x60000083, e.getStatus());
		byte[] out = new byte[DATA.length];
		Cryptography.processAESDES(CipherOperations.AES_ENCRYPT_ECB, DATA, out, null, aes);
		assertNotEquals(session, LoginManager.getInstance().getSessionid(), "logged in again from the settings");
	}
}
