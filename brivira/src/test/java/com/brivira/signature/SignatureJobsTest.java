/*
 * Checks Brivira signatures with an RSA-2048 pair and a P-256 EC pair made once in @BeforeAll.
 * Each signature must verify with the JDK using the exported public key and with Brivira, and must
 * fail when one data bit changes. Other tests cover EC digests shorter and longer than the curve,
 * the input limits of the raw NONEwith schemes, and Brivira verifying with a JDK-generated key. A
 * truncated signature must give false rather than throw.
 */
package com.brivira.signature;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivira.HsmTestSupport;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SignatureJobsTest {

	private static KeyPair rsa;
	private static KeyPair ec;

	@BeforeAll
	static void keys() throws Exception {
		HsmTestSupport.login();
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", "Brivira");
		g.initialize(2048);
		rsa = g.generateKeyPair();
		g = KeyPairGenerator.getInstance("EC", "Brivira");
		g.initialize(new ECGenParameterSpec("secp256r1"));
		ec = g.generateKeyPair();
	}

	/**
	 * Signs with Brivira, verifies with the JDK for the exported public key, and with Brivira on the
	 * data and on changed data.
	 */
	private static void check(KeyPair kp, String name, Signature jdk, byte[] data) throws Exception {
		Signature s = Signature.getInstance(name, "Brivira");
		s.initSign(kp.getPrivate());
		s.update(data);
		byte[] sig = s.sign();

		// The public key is rebuilt by the default KeyFactory from its X.509 bytes, so the JDK
		// verifier gets a key of its own kind.
		PublicKey pub = KeyFactory.getInstance(kp.getPublic().getAlgorithm())
				.generatePublic(new X509EncodedKeySpec(kp.getPublic().getEncoded()));
		jdk.initVerify(pub);
		jdk.update(data);
		assertTrue(jdk.verify(sig), name + " by the JDK");

		s.initVerify(kp.getPublic());
		s.update(data);
		assertTrue(s.verify(sig), name);
		byte[] changed = data.clone();
		// Flips the lowest bit of the first byte.
		changed[0] ^= 1;
		s.initVerify(kp.getPublic());
		s.update(changed);
		assertFalse(s.verify(sig), name + " on changed data");
	}

	@Test
	void signaturesVerifyWithTheJdkAndFailOnChangedData() throws Exception {
		byte[] data = "brivira signature data".getBytes();
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(data);
		check(rsa, "SHA256withRSA", Signature.getInstance("SHA256withRSA"), data);
		Signature pss = Signature.getInstance("RSASSA-PSS");
		// SHA-256, MGF1 with SHA-256, a 32-byte salt and trailer field 1. The JDK verifies with
		// exactly these settings, so Brivira's SHA256withRSAandMGF1 must sign with them.
		pss.setParameter(new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1));
		check(rsa, "SHA256withRSAandMGF1", pss, data);
		check(rsa, "NONEwithRSA", Signature.getInstance("NONEwithRSA"), data);
		check(ec, "SHA256withECDSA", Signature.getInstance("SHA256withECDSA"), data);
		// The raw scheme is given the 32-byte SHA-256 digest as its data.
		check(ec, "NONEwithECDSA", Signature.getInstance("NONEwithECDSA"), digest);
	}

	@Test
	void shorterAndLongerDigestsAreFittedToTheCurve() throws Exception {
		byte[] data = { 1, 2, 3 };
		// A 20-byte SHA-1 digest is shorter than the curve's 32-byte order, and the JDK must still
		// accept the signature.
		check(ec, "SHA1withECDSA", Signature.getInstance("SHA1withECDSA"), data);
		// A 64-byte SHA-512 digest must be cut to the curve's 256 bits as ECDSA prescribes, or the
		// JDK rejects it.
		check(ec, "SHA512withECDSA", Signature.getInstance("SHA512withECDSA"), data);
	}

	@Test
	void rawSignaturesRefuseInputTheyCannotSign() throws Exception {
		Signature rsaNone = Signature.getInstance("NONEwithRSA", "Brivira");
		rsaNone.initSign(rsa.getPrivate());
		// A 2048-bit modulus is 256 bytes, and PKCS#1 v1.5 padding takes 11 of them, leaving 245.
		// So 246 bytes are refused at update time.
		assertThrows(SignatureException.class, () -> rsaNone.update(new byte[246]));
		rsaNone.update(new byte[245]);
		rsaNone.sign();

		Signature ecNone = Signature.getInstance("NONEwithECDSA", "Brivira");
		ecNone.initSign(ec.getPrivate());
		// Nothing has been given to sign, so sign must throw.
		assertThrows(SignatureException.class, ecNone::sign);
		// 33 bytes exceed the 32 that P-256 can sign raw.
		assertThrows(SignatureException.class, () -> ecNone.update(new byte[33]));
	}

	@Test
	void aJdkKeyIsImportedToVerifyAndAMalformedSignatureIsFalse() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
		g.initialize(new ECGenParameterSpec("secp256r1"));
		// The pair comes from the default JDK provider, so Brivira must import the public key to
		// verify.
		KeyPair other = g.generateKeyPair();
		Signature jdk = Signature.getInstance("SHA256withECDSA");
		jdk.initSign(other.getPrivate());
		jdk.update(new byte[] { 1 });
		byte[] sig = jdk.sign();
		Signature s = Signature.getInstance("SHA256withECDSA", "Brivira");
		s.initVerify(other.getPublic());
		s.update(new byte[] { 1 });
		assertTrue(s.verify(sig));
		s.initVerify(other.getPublic());
		s.update(new byte[] { 1 });
		// The first 8 bytes of a DER signature cannot parse, and verify must report false rather
		// than throw.
		assertFalse(s.verify(Arrays.copyOf(sig, 8)));
	}
}
