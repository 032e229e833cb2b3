/*
 * Checks the two Brivira KeyStore types. The "Brivira" store finds HSM keys by label: secret and
 * private keys come back with the handle of the generated key, and labels held only by public keys
 * give null. Its private key entries carry a certificate for the matching public key. The "LS"
 * store keeps entries in memory, writes them to a stream and reads them back with the same
 * handles, chain and AES behaviour. It falls back to HSM labels, and it refuses a truncated
 * stream. Each test logs in first.
 */
package com.brivira.key.store;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivira.HsmTestSupport;
import com.brivira.key.BriviraKey;
import com.brivira.key.parameter.BriviraAESKeyGenParameterSpec;
import com.brivira.key.parameter.BriviraRSAKeyGenParameterSpec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class KeyStoreJobTest {

	/**
	 * The handle identifies the key on the HSM, so equal handles mean the same HSM object.
	 */
	private static long handle(Object key) {
		return ((BriviraKey) key).getHandle();
	}

	@Test
	void briviraStoreFindsKeysByLabel() throws Exception {
		HsmTestSupport.login();
		// A random label per run keeps lookups from matching keys left by earlier runs.
		String label = "ks-" + UUID.randomUUID();
		KeyGenerator kg = KeyGenerator.getInstance("AES", "Brivira");
		kg.init(new BriviraAESKeyGenParameterSpec(256, label + "-aes", false, false));
		SecretKey aes = kg.generateKey();
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", "Brivira");
		g.initialize(new BriviraRSAKeyGenParameterSpec(2048, BigInteger.valueOf(65537), label + "-pub", label + "-priv", false, false));
		KeyPair rsa = g.generateKeyPair();

		KeyStore ks = KeyStore.getInstance("Brivira", "Brivira");
		// Loading with no stream prepares the store for HSM lookups.
		ks.load(null, null);
		assertEquals(handle(aes), handle(ks.getKey(label + "-aes", null)));
		assertEquals(handle(rsa.getPrivate()), handle(ks.getKey(label + "-priv", null)));
		// The label belongs only to a public key, so getKey returns null.
		assertNull(ks.getKey(label + "-pub", null));
		assertNull(ks.getKey(label + "-none", null));
		// a label that a public key holds first still finds its private key
		g.initialize(new BriviraRSAKeyGenParameterSpec(2048, BigInteger.valueOf(65537), label + "-both", label + "-both", false, false));
		// Both halves of this pair share one label, and getKey must return the private key.
		assertEquals(handle(g.generateKeyPair().getPrivate()), handle(ks.getKey(label + "-both", null)));
		// Aliases also list the public key's label, even though getKey gives null for it.
		assertTrue(Collections.list(ks.aliases()).containsAll(Set.of(label + "-aes", label + "-pub", label + "-priv")));

		KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) ks.getEntry(label + "-priv", null);
		Certificate cert = entry.getCertificate();
		// verify succeeds only if the certificate was signed by the private key of this pair.
		cert.verify(rsa.getPublic());
		assertArrayEquals(rsa.getPublic().getEncoded(), cert.getPublicKey().getEncoded());
	}

	@Test
	void lsStoreIsSavedAndLoadedBack() throws Exception {
		HsmTestSupport.login();
		String label = "ls-" + UUID.randomUUID();
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", "Brivira");
		g.initialize(new BriviraRSAKeyGenParameterSpec(2048, BigInteger.valueOf(65537), label + "-pub", label + "-priv", false, false));
		KeyPair rsa = g.generateKeyPair();
		KeyStore hsm = KeyStore.getInstance("Brivira", "Brivira");
		hsm.load(null, null);
		// The chain from the HSM store is reused for the LS entry, so the two can be compared
		// after reloading.
		Certificate[] chain = ((KeyStore.PrivateKeyEntry) hsm.getEntry(label + "-priv", null)).getCertificateChain();

		KeyStore ls = KeyStore.getInstance("LS", "Brivira");
		ls.load(null, null);
		SecretKeySpec aes = new SecretKeySpec("0123456789abcdef".getBytes(), "AES");
		// A raw AES key is stored with no password and no chain.
		ls.setKeyEntry("aes", aes, null, null);
		ls.setKeyEntry("rsa", rsa.getPrivate(), null, chain);
		ByteArrayOutputStream saved = new ByteArrayOutputStream();
		ls.store(saved, null);

		KeyStore back = KeyStore.getInstance("LS", "Brivira");
		back.load(new ByteArrayInputStream(saved.toByteArray()), null);
		assertEquals(Set.of("aes", "rsa"), Set.copyOf(Collections.list(back.aliases())));
		assertEquals(handle(rsa.getPrivate()), handle(back.getKey("rsa", null)));
		// Certificates compare by their encoding, so the chain must be restored byte for byte.
		assertArrayEquals(chain, back.getCertificateChain("rsa"));
		Cipher c = Cipher.getInstance("AES/ECB/NoPadding", "Brivira");
		// The AES entry must come back as a key that encrypts a zero block exactly as SunJCE does
		// with the original bytes.
		c.init(Cipher.ENCRYPT_MODE, (SecretKey) back.getKey("aes", null));
		Cipher jdk = Cipher.getInstance("AES/ECB/NoPadding", "SunJCE");
		jdk.init(Cipher.ENCRYPT_MODE, aes);
		assertArrayEquals(jdk.doFinal(new byte[16]), c.doFinal(new byte[16]));
		// a label only the HSM knows is found there
		assertEquals(handle(rsa.getPrivate()), handle(back.getKey(label + "-priv", null)));
	}

	@Test
	void lsStoreRefusesATruncatedStream() throws Exception {
		HsmTestSupport.login();
		KeyStore ls = KeyStore.getInstance("LS", "Brivira");
		ls.load(null, null);
		ByteArrayOutputStream saved = new ByteArrayOutputStream();
		ls.store(saved, null);
		// Integer division keeps the first half of the saved bytes, and loading them must fail
		// with IOException.
		byte[] half = Arrays.copyOf(saved.toByteArray(), saved.size() / 2);
		assertThrows(IOException.class, () -> ls.load(new ByteArrayInputStream(half), null));
	}
}
