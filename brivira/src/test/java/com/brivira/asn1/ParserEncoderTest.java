/*
 * Checks the ASN.1 Parser and Encoder against DER made by the JDK. A generated RSA public key is
 * parsed into nested tags, and its fields are compared with the key's own modulus and exponent.
 * The same tags, rebuilt with Encoder, must give back the exact input bytes. Two further checks:
 * truncated input is refused, and an octet string whose contents only begin like a SEQUENCE keeps
 * those contents as raw bytes.
 */
package com.brivira.asn1;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.ByteBuffer;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

@SuppressWarnings("deprecation")
class ParserEncoderTest {

	/** rsaEncryption, 1.2.840.113549.1.1.1, without tag and length */
	private static final byte[] RSA_OID = { 0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7, 0x0D, 0x01, 0x01, 0x01 };

	@Test
	void parsesAndReencodesAnRsaPublicKey() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		RSAPublicKey pub = (RSAPublicKey) kpg.generateKeyPair().getPublic();
		// For an RSA public key, getEncoded gives the X.509 SubjectPublicKeyInfo DER that the
		// structure comment below sketches.
		byte[] der = pub.getEncoded();

		// SEQUENCE { SEQUENCE { OID, NULL }, BIT STRING { SEQUENCE { INTEGER n, INTEGER e } } }
		SequenceTag root = (SequenceTag) new Parser().parse(ByteBuffer.wrap(der), der.length);
		assertEquals(2, root.size());
		SequenceTag algorithm = (SequenceTag) root.elementAt(0);
		assertArrayEquals(RSA_OID, ((ObjectidTag) algorithm.elementAt(0)).getId());
		assertInstanceOf(NullTag.class, algorithm.elementAt(1));
		SequenceTag rsaKey = (SequenceTag) ((BitstringTag) root.elementAt(1)).elementAt(0);
		IntegerTag modulus = (IntegerTag) rsaKey.elementAt(0);
		IntegerTag exponent = (IntegerTag) rsaKey.elementAt(1);
		assertEquals(pub.getModulus(), modulus.getValue());
		assertEquals(pub.getPublicExponent(), exponent.getValue());

		// For the result to match der byte for byte, encodePositiveBigInteger must add the zero
		// byte DER needs when the top bit is set. A 2048-bit modulus fills 256 bytes with its top
		// bit set, so it is encoded in 257.
		byte[] encoded = Encoder.encodeSequence(
				Encoder.encodeSequence(Encoder.encodeOid(((ObjectidTag) algorithm.elementAt(0)).getId()), Encoder.encodeNull()),
				Encoder.encodeBitstring(Encoder.encodeSequence(
						Encoder.encodePositiveBigInteger(modulus.getValue()),
						Encoder.encodePositiveBigInteger(exponent.getValue()))));
		assertArrayEquals(der, encoded);

		// A length that runs past the end of the data is refused.
		byte[] cut = Arrays.copyOf(der, der.length - 1);
		assertThrows(BriviraParserException.class, () -> new Parser().parse(ByteBuffer.wrap(cut), cut.length));
	}

	@Test
	void octetStringThatOnlyStartsLikeASequenceKeepsItsBytes() throws Exception {
		// SEQUENCE { OCTET STRING 30 03, INTEGER 5, INTEGER 7 }: the nested length 3 runs past the octet string
		byte[] der = { 0x30, 0x0A, 0x04, 0x02, 0x30, 0x03, 0x02, 0x01, 0x05, 0x02, 0x01, 0x07 };
		SequenceTag root = (SequenceTag) new Parser().parse(ByteBuffer.wrap(der), der.length);
		assertEquals(3, root.size());
		assertArrayEquals(new byte[] { 0x30, 0x03 }, ((OctetStringTag) root.elementAt(0)).getContents());
		assertEquals(7, ((IntegerTag) root.elementAt(2)).getValue().intValue());
	}
}
