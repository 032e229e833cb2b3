/*
 * Tests that the Brivira Cipher wraps and unwraps keys. A fixed AES secret key is wrapped with
 * AES, AES-GCM, DESede and RSA transformations. The unwrapped key must carry the requested label,
 * the same encoded value and the same AES encryption result. RSAAESWrap must also carry an RSA
 * private key. A wrapped blob with one flipped bit, and wrapping a key that is not extractable,
 * must both fail. The @BeforeAll method logs in and creates the shared keys: a generated AES
 * wrapping key, the imported target and an RSA pair. Every test reads these static fields, so that
 * setup must run first.
 */
package com.brivira.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.brivira.HsmTestSupport;
import com.brivira.cfm2.CFM2Exception;
import com.brivira.cfm2.ImportKey;
import com.brivira.crypto.parameter.BriviraUnwrapParameterSpec;
import com.brivira.key.BriviraKey;
import com.brivira.key.parameter.BriviraRSAKeyGenParameterSpec;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.spec.RSAKeyGenParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class WrapTest {

	/**
	 * Exactly 16 bytes, one AES block, so AES/ECB/NoPadding accepts it without padding. It is also
	 * the plaintext of the RSA check.
	 */
	private static final byte[] BLOCK = "sixteen byte msg".getBytes();

	/**
	 * Wrapping key for the symmetric cases. Because it was generated rather than imported, it is
	 * also the key the last test fails to wrap.
	 */
	private static SecretKey aes;
	/**
	 * The key that gets wrapped. Its encoded value is compared after unwrapping, so it must stay
	 * readable.
	 */
	private static SecretKey target;
	private static KeyPair rsa;

	@BeforeAll
	static void keys() throws Exception {
		// Logs in before any key is generated or imported on the HSM.
		HsmTestSupport.login();
		KeyGenerator kg = KeyGenerator.getInstance("AES", "Brivira");
		aes = kg.generateKey();
		// a fixed value with no leading zero byte, which raw RSA (NoPadding) unwrapping would drop
		target = (SecretKey) ImportKey.importKey(new SecretKeySpec("0123456789abcdef".getBytes(), "AES"), null);
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "Brivira");
		kpg.initialize(new BriviraRSAKeyGenParameterSpec(2048, RSAKeyGenParameterSpec.F4, "wrap-pub", "wrap-priv", true, false));
		rsa = kpg.generateKeyPair();
	}

	/**
	 * Two keys that produce the same ciphertext for BLOCK act as the same AES key, whatever their
	 * encodings say.
	 */
	private static byte[] encryptBlock(Key key) throws Exception {
		Cipher c = Cipher.getInstance("AES/ECB/NoPadding", "Brivira");
		c.init(Cipher.ENCRYPT_MODE, key);
		return c.doFinal(BLOCK);
	}

	/** Wraps the target key; the key unwrapped with a label has it, and the target's value and use. */
	private static void roundTrip(String transformation, Key wrapping, Key unwrapping) throws Exception {
		Cipher c = Cipher.getInstance(transformation, "Brivira");
		c.init(Cipher.WRAP_MODE, wrapping);
		byte[] wrapped = c.wrap(target);
		// c.getIV() is evaluated before init runs, so it returns the IV left by the wrap; this
		// lets a GCM unwrap use the nonce the key was sealed with.
		c.init(Cipher.UNWRAP_MODE, unwrapping, new BriviraUnwrapParameterSpec(c.getIV(), "unwrapped", true, false, 128));
		Key unwrapped = c.unwrap(wrapped, "AES", Cipher.SECRET_KEY);
		assertEquals("unwrapped", ((BriviraKey) unwrapped).getLabel(), transformation);
		// Comparing encodings needs both the target and the unwrapped key to expose their bytes.
		assertArrayEquals(target.getEncoded(), unwrapped.getEncoded(), transformation);
		// Checks behaviour as well as bytes: the unwrapped key must encrypt BLOCK exactly as the
		// target does.
		assertArrayEquals(encryptBlock(target), encryptBlock(unwrapped), transformation);
	}

	@Test
	void symmetricWraps() throws Exception {
		// The same AES key both wraps and unwraps in each symmetric mode.
		roundTrip("AESWrap", aes, aes);
		roundTrip("AESWrapPad", aes, aes);
		roundTrip("AES/GCM/NoPadding", aes, aes);
		// A fresh DESede key wraps the AES target under DESedeWrap.
		SecretKey des = KeyGenerator.getInstance("DESede", "Brivira").generateKey();
		roundTrip("DESedeWrap", des, des);
	}

	@Test
	void rsaWraps() throws Exception {
		// For each RSA transformation, the public key wraps and the private key unwraps.
		for (String t : new String[] { "RSA/ECB/PKCS1Padding", "RSA/ECB/OAEPWithSHA-256AndMGF1Padding", "RSA/ECB/NoPadding",
				"RSAAESWrap" }) {
			roundTrip(t, rsa.getPublic(), rsa.getPrivate());
		}
		// RSAAESWrap also carries a private key: the unwrapped key decrypts what the public key encrypted
		Cipher c = Cipher.getInstance("RSAAESWrap", "Brivira");
		c.init(Cipher.WRAP_MODE, rsa.getPublic());
		byte[] wrapped = c.wrap(rsa.getPrivate());
		c.init(Cipher.UNWRAP_MODE, rsa.getPrivate());
		PrivateKey unwrapped = (PrivateKey) c.unwrap(wrapped, "RSA", Cipher.PRIVATE_KEY);
		// SunJCE encrypts with the public key, and the HSM decrypts with the unwrapped private
		// key. Getting BLOCK back proves the unwrapped key is the private half of this pair.
		Cipher jdk = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
		jdk.init(Cipher.ENCRYPT_MODE, rsa.getPublic());
		Cipher hsm = Cipher.getInstance("RSA/ECB/PKCS1Padding", "Brivira");
		hsm.init(Cipher.DECRYPT_MODE, unwrapped);
		assertArrayEquals(BLOCK, hsm.doFinal(jdk.doFinal(BLOCK)));
	}

	@Test
	void changedOrForbiddenWrapsFail() throws Exception {
		for (String t : new String[] { "AESWrap", "AESWrapPad", "AES/GCM/NoPadding" }) {
			Cipher c = Cipher.getInstance(t, "Brivira");
			c.init(Cipher.WRAP_MODE, aes);
			byte[] wrapped = c.wrap(target);
			// Flips the lowest bit of byte 3, so the wrapped output must be at least four bytes
			// long.
			wrapped[3] ^= 1;
			if (t.contains("GCM")) {
				// GCM unwrap needs the wrap's IV and a 128-bit tag length. c.getIV() is still read
				// before the re-init.
				c.init(Cipher.UNWRAP_MODE, aes, new GCMParameterSpec(128, c.getIV()));
			} else {
				c.init(Cipher.UNWRAP_MODE, aes);
			}
			// The integrity check of each mode must turn the changed blob into an
			// InvalidKeyException.
			assertThrows(InvalidKeyException.class, () -> c.unwrap(wrapped, "AES", Cipher.SECRET_KEY), t);
		}
		// a key that is not extractable is not wrapped
		Cipher c = Cipher.getInstance("AESWrap", "Brivira");
		// The imported target now acts as the wrapping key, and the generated aes key is the one
		// to be wrapped.
		c.init(Cipher.WRAP_MODE, target);
		InvalidKeyException e = assertThrows(InvalidKeyException.class, () -> c.wrap(aes));
		// The HSM's refusal arrives as the cause, and its status code is compared with a fixed
		// value.
		assertEquals(0x30000006, ((CFM2Exception) e.getCause()).getStatus());
	}
}
