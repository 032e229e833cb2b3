/*
 * Checks ECDH on the Brivira provider against SunEC. Brivira's P-256 private key, combined with a
 * JDK public key, must give the same secret the JDK computes from the other side. A peer key on
 * P-384 must be refused at doPhase.
 */
package com.brivira.key.agreement;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.brivira.HsmTestSupport;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.KeyAgreement;

import org.junit.jupiter.api.Test;

class KeyAgreementJobTest {

	private static KeyPair pair(String provider, String curve) throws Exception {
		// A null provider means the default JCA provider order.
		KeyPairGenerator g = provider == null ? KeyPairGenerator.getInstance("EC") : KeyPairGenerator.getInstance("EC", provider);
		g.initialize(new ECGenParameterSpec(curve));
		return g.generateKeyPair();
	}

	@Test
	void ecdhGivesTheSecretOfTheJdkOnTheOtherSide() throws Exception {
		HsmTestSupport.login();
		KeyPair ours = pair("Brivira", "secp256r1");
		KeyPair theirs = pair(null, "secp256r1");

		KeyAgreement ka = KeyAgreement.getInstance("ECDH", "Brivira");
		ka.init(ours.getPrivate());
		ka.doPhase(theirs.getPublic(), true);
		byte[] secret = ka.generateSecret();

		KeyAgreement jdk = KeyAgreement.getInstance("ECDH", "SunEC");
		jdk.init(theirs.getPrivate());
		// Our public key is rebuilt from its X.509 bytes by the default EC KeyFactory, so SunEC
		// receives a key object of its own kind.
		jdk.doPhase(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(ours.getPublic().getEncoded())), true);
		assertArrayEquals(jdk.generateSecret(), secret);

		// a peer on another curve is refused before the HSM is asked
		ka.init(ours.getPrivate());
		KeyPair p384 = pair(null, "secp384r1");
		assertThrows(InvalidKeyException.class, () -> ka.doPhase(p384.getPublic(), true));
	}
}
