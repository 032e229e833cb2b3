/*
 * Installs a new BriviraProvider and reads the BriviraProvider.properties resource. For each key,
 * written as Type.Algorithm, it asks the matching JCA engine for that algorithm from "Brivira".
 * Each instance must come from the very provider object installed. The provider is removed in
 * finally, so later tests in the same JVM see no Brivira provider left behind.
 */
package com.brivira.provider;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.InputStream;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class BriviraProviderTest {

	/** Returns the provider of a new instance of the named algorithm, asked for from "Brivira". */
	private interface Lookup {
		Provider of(String algorithm) throws Exception;
	}

	/**
	 * Keys are the engine types found before the first dot of a property key. A type missing here
	 * makes get return null, and that entry fails with a NullPointerException inside assertAll.
	 */
	private static final Map<String, Lookup> LOOKUPS = Map.ofEntries(
			Map.entry("Cipher", a -> Cipher.getInstance(a, "Brivira").getProvider()),
			Map.entry("KeyGenerator", a -> KeyGenerator.getInstance(a, "Brivira").getProvider()),
			Map.entry("KeyPairGenerator", a -> KeyPairGenerator.getInstance(a, "Brivira").getProvider()),
			Map.entry("KeyFactory", a -> KeyFactory.getInstance(a, "Brivira").getProvider()),
			Map.entry("SecretKeyFactory", a -> SecretKeyFactory.getInstance(a, "Brivira").getProvider()),
			Map.entry("KeyAgreement", a -> KeyAgreement.getInstance(a, "Brivira").getProvider()),
			Map.entry("KeyStore", a -> KeyStore.getInstance(a, "Brivira").getProvider()),
			Map.entry("Mac", a -> Mac.getInstance(a, "Brivira").getProvider()),
			Map.entry("MessageDigest", a -> MessageDigest.getInstance(a, "Brivira").getProvider()),
			Map.entry("SecureRandom", a -> SecureRandom.getInstance(a, "Brivira").getProvider()),
			Map.entry("Signature", a -> Signature.getInstance(a, "Brivira").getProvider()));

	@Test
	void everyRegisteredAlgorithmIsServed() throws Exception {
		BriviraProvider provider = new BriviraProvider();
		assertEquals("Brivira", provider.getName());
		// another test class of this JVM may have installed a Brivira provider already
		Security.removeProvider("Brivira");
		// addProvider places it last in priority, which does not matter because every lookup names
		// "Brivira".
		Security.addProvider(provider);
		try {
			Properties entries = new Properties();
			try (InputStream in = BriviraProvider.class.getClassLoader().getResourceAsStream("BriviraProvider.properties")) {
				entries.load(in);
			}
			// assertAll runs every lookup and reports all failures together rather than stopping
			// at the first.
			assertAll(entries.stringPropertyNames().stream().map(key -> (Executable) () -> {
				// The key is split at the first dot, so "Cipher.AESWrap" gives the type "Cipher"
				// and the algorithm "AESWrap".
				int dot = key.indexOf('.');
				// assertSame checks object identity, not just the provider name.
				assertSame(provider, LOOKUPS.get(key.substring(0, dot)).of(key.substring(dot + 1)), key);
			}));
		} finally {
			Security.removeProvider("Brivira");
		}
	}
}
