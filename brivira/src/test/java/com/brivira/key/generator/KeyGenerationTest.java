/*
 * Checks key generation on the Brivira provider after a single login in @BeforeAll. For RSA it
 * covers the default and explicit exponents, labels, export of the private key, and the error for
 * a handle with no key behind it. For EC it covers named curves and explicit parameters, comparing
 * each with the JDK's curve and testing the public point against the curve equation. For AES,
 * DESede and generic secrets it checks algorithm names, encoded lengths and extractability by
 * default.
 */
package com.brivira.key.generator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.brivira.HsmTestSupport;
import com.brivira.cfm2.CFM2Exception;
import com.brivira.cfm2.Util;
import com.brivira.key.BriviraKey;
import com.brivira.key.BriviraKeyAttributes;
import com.brivira.key.BriviraRSAPrivateKey;
import com.brivira.key.parameter.BriviraAESKeyGenParameterSpec;
import com.brivira.key.parameter.BriviraDESKeyGenParameterSpec;
import com.brivira.key.parameter.BriviraGenericSecretKeyGenParameterSpec;
import com.brivira.key.parameter.BriviraRSAKeyGenParameterSpec;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECFieldFp;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAKeyGenParameterSpec;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class KeyGenerationTest {

	@BeforeAll
	static void login() throws Exception {
		HsmTestSupport.login();
	}

	@Test
	void rsaKeyPairs() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "Brivira");
		// Only the size is given, so the public exponent must default to F4, which is 65537.
		kpg.initialize(2048);
		RSAPublicKey plain = (RSAPublicKey) kpg.generateKeyPair().getPublic();
		assertEquals(2048, plain.getModulus().bitLength());
		assertEquals(RSAKeyGenParameterSpec.F4, plain.getPublicExponent());

		// Exponent 3 and separate labels for the public and private keys.
		kpg.initialize(new BriviraRSAKeyGenParameterSpec(2048, BigInteger.valueOf(3), "gen-rsa-pub", "gen-rsa-priv", true, false));
		KeyPair pair = kpg.generateKeyPair();
		RSAPublicKey pub = (RSAPublicKey) pair.getPublic();
		assertEquals(BigInteger.valueOf(3), pub.getPublicExponent());
		assertEquals("gen-rsa-pub", ((BriviraKey) pub).getLabel());
		assertEquals("gen-rsa-priv", ((BriviraKey) pair.getPrivate()).getLabel());
		// the exported private key belongs to the public one
		RSAPrivateCrtKey priv = (RSAPrivateCrtKey) KeyFactory.getInstance("RSA", "SunRsaSign")
				.generatePrivate(new PKCS8EncodedKeySpec(pair.getPrivate().getEncoded()));
		// SunRsaSign parses the PKCS#8 export as a CRT key, and a matching modulus ties it to this
		// pair.
		assertEquals(pub.getModulus(), priv.getModulus());
		// a key the HSM no longer holds cannot be exported: its components are not given as zero
		BriviraRSAPrivateKey gone = new BriviraRSAPrivateKey(Long.MAX_VALUE,
				new BriviraKeyAttributes(Util.getKeyAttributes(((BriviraKey) pair.getPrivate()).getHandle())));
		// The object pairs a handle of Long.MAX_VALUE with the real key's attributes, so only the
		// handle differs. Reading the exponent asks the HSM, and its CFM2Exception must come back
		// as the cause of a RuntimeException.
		assertInstanceOf(CFM2Exception.class, assertThrows(RuntimeException.class, gone::getPrivateExponent).getCause());
	}

	@Test
	void ecKeyPairsLieOnTheirCurve() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC", "Brivira");
		// Two NIST prime curves and secp256k1, whose coefficient a is 0.
		for (String curve : new String[] { "secp256r1", "secp384r1", "secp256k1" }) {
			kpg.initialize(new ECGenParameterSpec(curve));
			ECPublicKey pub = (ECPublicKey) kpg.generateKeyPair().getPublic();
			// The JDK's own parameters for the same curve name are the reference.
			AlgorithmParameters jdk = AlgorithmParameters.getInstance("EC");
			jdk.init(new ECGenParameterSpec(curve));
			EllipticCurve c = jdk.getParameterSpec(ECParameterSpec.class).getCurve();
			// EllipticCurve equality compares the field and the coefficients a and b.
			assertEquals(c, pub.getParams().getCurve(), curve);
			BigInteger p = ((ECFieldFp) c.getField()).getP();
			ECPoint w = pub.getW();
			// Right-hand side of the short Weierstrass equation, x^3 + a·x + b mod p.
			BigInteger rhs = w.getAffineX().pow(3).add(c.getA().multiply(w.getAffineX())).add(c.getB()).mod(p);
			// y^2 mod p must equal it, which places the public point on the curve.
			assertEquals(rhs, w.getAffineY().modPow(BigInteger.TWO, p), curve);
		}
	}

	@Test
	void ecKeyPairFromExplicitParametersIsOnThatCurve() throws Exception {
		AlgorithmParameters jdk = AlgorithmParameters.getInstance("EC");
		jdk.init(new ECGenParameterSpec("secp256k1"));
		ECParameterSpec k1 = jdk.getParameterSpec(ECParameterSpec.class);
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC", "Brivira");
		// Explicit curve parameters are given, not a curve name.
		kpg.initialize(k1);
		assertEquals(k1.getCurve(), ((ECPublicKey) kpg.generateKeyPair().getPublic()).getParams().getCurve());
	}

	@Test
	void secretKeys() throws Exception {
		KeyGenerator aes = KeyGenerator.getInstance("AES", "Brivira");
		aes.init(new BriviraAESKeyGenParameterSpec(192, "gen-aes", true, false));
		SecretKey key = aes.generateKey();
		assertEquals("AES", key.getAlgorithm());
		// 192 bits is 24 bytes, and this key's encoding is readable.
		assertEquals(24, key.getEncoded().length);
		aes.init(128);
		// Initialised with a size only, the generated key exposes no encoding.
		assertNull(aes.generateKey().getEncoded(), "keys are not extractable by default");
		// Both encodings are null, so this passes only if equality tells the two HSM keys apart by
		// something other than their bytes.
		assertNotEquals(aes.generateKey(), aes.generateKey(), "two keys that cannot be exported");

		KeyGenerator des = KeyGenerator.getInstance("DESede", "Brivira");
		des.init(new BriviraDESKeyGenParameterSpec(192, "gen-des", true, false));
		key = des.generateKey();
		assertEquals("DESede", key.getAlgorithm());
		// 192-bit DESede is 24 bytes.
		assertEquals(24, key.getEncoded().length);

		KeyGenerator generic = KeyGenerator.getInstance("GenericSecret", "Brivira");
		generic.init(new BriviraGenericSecretKeyGenParameterSpec(100, "gen-generic", true, false));
		// 100 / 8 = 12.5, so the key takes 13 bytes.
		assertEquals(13, generic.generateKey().getEncoded().length, "100 bits round up to 13 bytes");
	}
}
