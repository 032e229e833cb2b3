/*
 * Drives the Brivira Cipher through the standard JCA API, using keys from the provider's own
 * generators. It covers block modes split across update and doFinal, IV handling on init, refusals
 * of wrong keys, IVs, lengths and padding, GCM with AAD and tag checks, and RSA paddings. Results
 * are compared with SunJCE using the same key bytes, or checked by decrypting back. Keys are made
 * once in @BeforeAll, after HsmTestSupport.login.
 */
package com.brivira.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.brivira.HsmTestSupport;
import com.brivira.key.parameter.BriviraAESKeyGenParameterSpec;
import com.brivira.key.parameter.BriviraDESKeyGenParameterSpec;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.MGF1ParameterSpec;
import java.util.Arrays;

import javax.crypto.AEADBadTagException;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CipherTest {

	private static SecretKey aes;
	private static SecretKey des;

	@BeforeAll
	static void keys() throws Exception {
		HsmTestSupport.login();
		KeyGenerator kg = KeyGenerator.getInstance("AES", "Brivira");
		kg.init(new BriviraAESKeyGenParameterSpec(256, "cipher-aes", true, false));
		aes = kg.generateKey();
		kg = KeyGenerator.getInstance("DESede", "Brivira");
		// 192 bits is a three-key DESede key.
		kg.init(new BriviraDESKeyGenParameterSpec(192, "cipher-des", true, false));
		des = kg.generateKey();
	}

	/**
	 * Deterministic bytes (i*7+1 cast to byte: 0x01, 0x08, 0x0F, ...), so equal lengths always
	 * give equal arrays, for example the repeated data(40) below.
	 */
	private static byte[] data(int length) {
		byte[] data = new byte[length];
		for (int i = 0; i < length; i++) {
			data[i] = (byte) (i * 7 + 1);
		}
		return data;
	}

	/** Encrypts across several HSM chunks, checks it against the JDK and decrypts it back. */
	@Test
	void blockModesAgreeWithTheJdk() throws Exception {
		String[] transformations = { "AES/CBC/NoPadding", "AES/CBC/PKCS5Padding", "AES/ECB/NoPadding",
				"AES/ECB/PKCS5Padding", "AES/CTR/NoPadding", "DESede/CBC/NoPadding", "DESede/CBC/PKCS5Padding",
				"DESede/ECB/NoPadding", "DESede/ECB/PKCS5Padding" };
		for (String t : transformations) {
			SecretKey key = t.startsWith("AES") ? aes : des;
			int block = t.startsWith("AES") ? 16 : 8;
			// AES NoPadding gives 2000*16+3*16 = 32048 bytes, and DESede gives 2000*8+24 = 16024,
			// both whole blocks. Padded and CTR modes use 32005, which is not a block multiple.
			byte[] plain = data(t.endsWith("NoPadding") && !t.contains("CTR") ? 2000 * block + 3 * block : 32005);
			AlgorithmParameterSpec iv = t.contains("ECB") ? null : new IvParameterSpec(data(block));
			Cipher hsm = Cipher.getInstance(t, "Brivira");
			hsm.init(Cipher.ENCRYPT_MODE, key, iv);
			// For example, 32048/2+1 = 16025 is not a multiple of 16, so the split lands inside a
			// block. The cipher must carry the leftover bytes into doFinal.
			int half = plain.length / 2 + 1;
			// getOutputSize covers the whole input including padding; the real length is n plus
			// the count returned by doFinal.
			byte[] encrypted = new byte[hsm.getOutputSize(plain.length)];
			int n = hsm.update(plain, 0, half, encrypted, 0);
			encrypted = Arrays.copyOf(encrypted, n + hsm.doFinal(plain, half, plain.length - half, encrypted, n));
			Cipher jdk = Cipher.getInstance(t, "SunJCE");
			jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getEncoded(), key.getAlgorithm()), iv);
			assertArrayEquals(jdk.doFinal(plain), encrypted, t);
			assertArrayEquals(encrypted, hsm.doFinal(plain), t + ": doFinal resets the cipher to its IV");
			// Decryption reuses the same IV spec, or none for ECB.
			hsm.init(Cipher.DECRYPT_MODE, key, iv);
			assertArrayEquals(plain, hsm.doFinal(encrypted), t);
		}
	}

	@Test
	void encryptInitWithoutSpecDrawsAFreshIv() throws Exception {
		IvParameterSpec iv = new IvParameterSpec(data(16));
		Cipher hsm = Cipher.getInstance("AES/CBC/PKCS5Padding", "Brivira");
		hsm.init(Cipher.ENCRYPT_MODE, aes, iv);
		// An encrypt init without a spec must draw a new IV rather than keep the earlier one.
		// getIV reports it, and decryption needs it passed back explicitly.
		hsm.init(Cipher.ENCRYPT_MODE, aes);
		assertFalse(Arrays.equals(iv.getIV(), hsm.getIV()), "the IV of the earlier init is not reused");
		byte[] encrypted = hsm.doFinal(data(40));
		hsm.init(Cipher.DECRYPT_MODE, aes, new IvParameterSpec(hsm.getIV()));
		assertArrayEquals(data(40), hsm.doFinal(encrypted));
	}

	@Test
	void blockCipherRefusals() throws Exception {
		IvParameterSpec iv = new IvParameterSpec(new byte[16]);
		Cipher padded = Cipher.getInstance("AES/CBC/PKCS5Padding", "Brivira");
		// Three refusals: decrypting without an IV, a DESede key given to an AES cipher, and an
		// 8-byte IV for AES.
		assertThrows(InvalidKeyException.class, () -> padded.init(Cipher.DECRYPT_MODE, aes), "no IV to decrypt with");
		assertThrows(InvalidKeyException.class, () -> padded.init(Cipher.ENCRYPT_MODE, des, iv), "not an AES key");
		assertThrows(InvalidAlgorithmParameterException.class,
				() -> padded.init(Cipher.ENCRYPT_MODE, aes, new IvParameterSpec(new byte[8])));
		Cipher raw = Cipher.getInstance("AES/CBC/NoPadding", "Brivira");
		raw.init(Cipher.ENCRYPT_MODE, aes, iv);
		// 17 bytes is not a multiple of 16 under NoPadding.
		assertThrows(IllegalBlockSizeException.class, () -> raw.doFinal(new byte[17]));
		// This block decrypts to 16 zero bytes. A last byte of 0 is not a valid PKCS5 pad length,
		// so the padded cipher must throw BadPaddingException.
		byte[] zeroPad = raw.doFinal(new byte[16]);
		padded.init(Cipher.DECRYPT_MODE, aes, iv);
		assertThrows(BadPaddingException.class, () -> padded.doFinal(zeroPad));
	}

	@Test
	void gcmWithAad() throws Exception {
		byte[] plain = data(100);
		byte[] aad = data(20);
		// A 96-bit (12-byte) tag and a 12-byte IV, so the 100-byte input encrypts to 112 bytes.
		GCMParameterSpec spec = new GCMParameterSpec(96, data(12));
		Cipher hsm = Cipher.getInstance("AES/GCM/NoPadding", "Brivira");
		hsm.init(Cipher.ENCRYPT_MODE, aes, spec);
		hsm.updateAAD(aad);
		byte[] encrypted = hsm.doFinal(plain);
		Cipher jdk = Cipher.getInstance("AES/GCM/NoPadding", "SunJCE");
		jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aes.getEncoded(), "AES"), spec);
		jdk.updateAAD(aad);
		assertArrayEquals(jdk.doFinal(plain), encrypted);

		hsm.init(Cipher.DECRYPT_MODE, aes, spec);
		hsm.updateAAD(aad);
		assertArrayEquals(plain, hsm.doFinal(encrypted));

		// without a spec the HSM picks the IV, which the cipher then reports
		hsm.init(Cipher.ENCRYPT_MODE, aes);
		encrypted = hsm.doFinal(plain);
		GCMParameterSpec drawn = new GCMParameterSpec(128, hsm.getIV());
		jdk.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aes.getEncoded(), "AES"), drawn);
		assertArrayEquals(plain, jdk.doFinal(encrypted));

		// other AAD, or a changed tag, fails
		hsm.init(Cipher.DECRYPT_MODE, aes, drawn);
		hsm.updateAAD(aad);
		byte[] changed = encrypted;
		assertThrows(AEADBadTagException.class, () -> hsm.doFinal(changed));
		changed[changed.length - 1] ^= 1;
		hsm.init(Cipher.DECRYPT_MODE, aes, drawn);
		assertThrows(AEADBadTagException.class, () -> hsm.doFinal(changed));
	}

	@Test
	void rsaPaddings() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "Brivira");
		kpg.initialize(2048);
		KeyPair pair = kpg.generateKeyPair();
		// 100 bytes fits both paddings with a 256-byte key: PKCS#1 allows up to 256-11 = 245 bytes
		// and OAEP with SHA-256 up to 256-66 = 190.
		byte[] plain = data(100);
		OAEPParameterSpec sha256 = new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT);
		String[] transformations = { "RSA/ECB/PKCS1Padding", "RSA/ECB/OAEPWithSHA-256AndMGF1Padding" };
		for (String t : transformations) {
			Cipher hsm = Cipher.getInstance(t, "Brivira");
			hsm.init(Cipher.ENCRYPT_MODE, pair.getPublic());
			byte[] encrypted = hsm.doFinal(plain);
			hsm.init(Cipher.DECRYPT_MODE, pair.getPrivate());
			assertArrayEquals(plain, hsm.doFinal(encrypted), t);
			// the JDK encrypts with the same public key, the HSM decrypts
			Cipher jdk = Cipher.getInstance(t, "SunJCE");
			// The Brivira OAEP cipher is initialised without a spec, yet it decrypts JDK output
			// made with MGF1-SHA-256. So its OAEP transformation must use MGF1 with SHA-256.
			jdk.init(Cipher.ENCRYPT_MODE, pair.getPublic(), t.contains("OAEP") ? sha256 : null);
			assertArrayEquals(plain, hsm.doFinal(jdk.doFinal(plain)), t);
		}
		byte[] block = data(256);
		// A leading zero byte keeps the value below the modulus. The raw result must match the
		// JDK, and decryption must return all 256 bytes with that zero kept.
		block[0] = 0;
		Cipher hsm = Cipher.getInstance("RSA/ECB/NoPadding", "Brivira");
		hsm.init(Cipher.ENCRYPT_MODE, pair.getPublic());
		byte[] encrypted = hsm.doFinal(block);
		Cipher jdk = Cipher.getInstance("RSA/ECB/NoPadding", "SunJCE");
		jdk.init(Cipher.ENCRYPT_MODE, pair.getPublic());
		assertArrayEquals(jdk.doFinal(block), encrypted);
		hsm.init(Cipher.DECRYPT_MODE, pair.getPrivate());
		assertArrayEquals(block, hsm.doFinal(encrypted));
	}
}
