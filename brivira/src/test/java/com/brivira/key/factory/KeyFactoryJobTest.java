/*
 * Checks that the Brivira KeyFactory and SecretKeyFactory turn JDK key material into BriviraKey
 * objects that compute what the JDK computes. Imported RSA and EC private keys must sign data the
 * JDK verifies. Imported AES and DESede keys must encrypt a zero block as SunJCE does, and an
 * imported generic secret must give the same HMAC-SHA256. The second test covers refusals: a spec
 * of the wrong algorithm, an EC public key given to the RSA factory, and getKeySpec on an
 * implicitly imported key. It also checks that an explicitly imported key can be read back.
 */
package com.brivira.key.factory;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivira.HsmTestSupport;
import com.brivira.cfm2.ImportKey;
import com.brivira.key.BriviraKey;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class KeyFactoryJobTest {

	/** Imports a JDK key pair through the Brivira KeyFactory and signs with it; the JDK verifies. */
	private static void importPair(String algorithm, String signature, ECGenParameterSpec params) throws Exception {
		// The pair comes from the default JDK provider; only EC needs a parameter spec.
		KeyPairGenerator g = KeyPairGenerator.getInstance(algorithm);
		if (params != null) {
			g.initialize(params);
		}
		KeyPair kp = g.generateKeyPair();
		KeyFactory kf = KeyFactory.getInstance(algorithm, "Brivira");
		// The private key travels as PKCS#8 and the public key as X.509, the encodings JDK keys
		// return from getEncoded.
		PrivateKey priv = kf.generatePrivate(new PKCS8EncodedKeySpec(kp.getPrivate().getEncoded()));
		PublicKey pub = kf.generatePublic(new X509EncodedKeySpec(kp.getPublic().getEncoded()));
		assertInstanceOf(BriviraKey.class, priv);
		// The imported public key must re-encode to exactly the X.509 bytes it came from.
		assertArrayEquals(kp.getPublic().getEncoded(), pub.getEncoded(), algorithm);
		Signature s = Signature.getInstance(signature, "Brivira");
		s.initSign(priv);
		s.update(new byte[] { 1, 2, 3 });
		// The verifier uses the default provider and the original JDK public key, so it never
		// touches the HSM.
		Signature v = Signature.getInstance(signature);
		v.initVerify(kp.getPublic());
		v.update(new byte[] { 1, 2, 3 });
		assertTrue(v.verify(s.sign()), algorithm);
	}

	/** Encrypts one block with the imported key and with the JDK's key; the results agree. */
	private static void importSecret(String algorithm, SecretKey imported, SecretKey jdkKey, int block) throws Exception {
		assertInstanceOf(BriviraKey.class, imported);
		// ECB without padding reduces each side to the bare block cipher on one block. The block
		// is 16 bytes for AES and 8 for DESede.
		Cipher c = Cipher.getInstance(algorithm + "/ECB/NoPadding", "Brivira");
		c.init(Cipher.ENCRYPT_MODE, imported);
		Cipher j = Cipher.getInstance(algorithm + "/ECB/NoPadding", "SunJCE");
		j.init(Cipher.ENCRYPT_MODE, jdkKey);
		byte[] data = new byte[block];
		assertArrayEquals(j.doFinal(data), c.doFinal(data), algorithm);
	}

	@Test
	void jdkKeysAreImportedAndUsed() throws Exception {
		HsmTestSupport.login();
		importPair("RSA", "SHA256withRSA", null);
		importPair("EC", "SHA256withECDSA", new ECGenParameterSpec("secp256r1"));

		// 16 bytes, an AES-128 key.
		SecretKey aes = new SecretKeySpec("0123456789abcdef".getBytes(), "AES");
		importSecret("AES", SecretKeyFactory.getInstance("AES", "Brivira").generateSecret((SecretKeySpec) aes), aes, 16);
		// 24 bytes, the three-key DESede length that DESedeKeySpec reads.
		byte[] des = "0123456789abcdefghijklmn".getBytes();
		// Brivira imports through a DESedeKeySpec, while the JDK side wraps the same 24 bytes in a
		// SecretKeySpec.
		importSecret("DESede", SecretKeyFactory.getInstance("DESede", "Brivira").generateSecret(new DESedeKeySpec(des)),
				new SecretKeySpec(des, "DESede"), 8);

		SecretKeySpec generic = new SecretKeySpec("a generic secret".getBytes(), "GenericSecret");
		SecretKey imported = SecretKeyFactory.getInstance("GenericSecret", "Brivira").generateSecret(generic);
		assertInstanceOf(BriviraKey.class, imported);
		Mac mac = Mac.getInstance("HmacSHA256", "Brivira");
		mac.init(imported);
		Mac jdk = Mac.getInstance("HmacSHA256", "SunJCE");
		// The JDK gets the same bytes under the HmacSHA256 algorithm name, so both sides key the
		// HMAC identically.
		jdk.init(new SecretKeySpec(generic.getEncoded(), "HmacSHA256"));
		assertArrayEquals(jdk.doFinal(new byte[] { 9 }), mac.doFinal(new byte[] { 9 }));
	}

	@Test
	void wrongAlgorithmAndUnextractableKeysAreRefused() throws Exception {
		HsmTestSupport.login();
		SecretKeyFactory aes = SecretKeyFactory.getInstance("AES", "Brivira");
		// The AES factory refuses a 16-byte spec whose algorithm is DESede, so the spec's
		// algorithm is checked and not only its length.
		assertThrows(InvalidKeySpecException.class,
				() -> aes.generateSecret(new SecretKeySpec(new byte[16], "DESede")));
		KeyPairGenerator ec = KeyPairGenerator.getInstance("EC");
		ec.initialize(new ECGenParameterSpec("secp256r1"));
		X509EncodedKeySpec ecPublic = new X509EncodedKeySpec(ec.generateKeyPair().getPublic().getEncoded());
		// The RSA factory refuses an EC key's X.509 encoding.
		assertThrows(InvalidKeySpecException.class, () -> KeyFactory.getInstance("RSA", "Brivira").generatePublic(ecPublic));
		SecretKey extractable = aes.generateSecret(new SecretKeySpec(new byte[16], "AES"));
		// A key made by generateSecret can be read back, and the returned spec holds the bytes
		// that were imported.
		assertArrayEquals(new byte[16], ((SecretKeySpec) aes.getKeySpec(extractable, SecretKeySpec.class)).getEncoded());
		// a key imported implicitly (for one operation) is not extractable
		SecretKey imported = (SecretKey) ImportKey.implicitImportKey(new SecretKeySpec(new byte[16], "AES"), null);
		assertThrows(InvalidKeySpecException.class, () -> aes.getKeySpec(imported, SecretKeySpec.class));
	}
}
