/*
 * Builds by hand a buffer in the layout the BriviraKeyAttributes parser reads, then checks each
 * decoded attribute. The buffer is a header of three ints, followed by records that each hold a
 * type, a length and a value. It covers flags, a NUL-terminated label, multi-byte integers, an RSA
 * modulus and a record the parser skips, and it checks that a null buffer is rejected.
 */
package com.brivira.key;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class BriviraKeyAttributesTest {

	/**
	 * DataOutputStream writes both ints big-endian. The length field is what lets the parser step
	 * over records it does not read.
	 */
	private static void attribute(DataOutputStream out, int type, byte[] value) throws IOException {
		out.writeInt(type);
		out.writeInt(value.length);
		out.write(value);
	}

	@Test
	void parsesAnAttributeBuffer() throws IOException {
		// 2^2047 + 12345 has exactly 2048 bits. Its top bit is set, so toByteArray returns 257
		// bytes with a leading zero sign byte, and the parser must still read a positive value.
		BigInteger modulus = BigInteger.ONE.shiftLeft(2047).add(BigInteger.valueOf(12345));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(0);
		// The second header int, 11, equals the number of records written below.
		out.writeInt(11);
		out.writeInt(0);
		attribute(out, BriviraKeyAttributes.ATTR_CLASS, new byte[] { BriviraKeyAttributes.CLASS_PRIVATE_KEY });
		attribute(out, BriviraKeyAttributes.ATTR_KEY_TYPE, new byte[] { BriviraKeyAttributes.KEY_TYPE_RSA });
		// Token 1 is read back as a persistent key.
		attribute(out, BriviraKeyAttributes.ATTR_TOKEN, new byte[] { 1 });
		attribute(out, BriviraKeyAttributes.ATTR_EXTRACTABLE, new byte[] { 0 });
		// Local 0 is read back as an imported key, meaning one not made on the HSM.
		attribute(out, BriviraKeyAttributes.ATTR_CKA_LOCAL, new byte[] { 0 });
		// an attribute the parser does not know is skipped by its size
		attribute(out, BriviraKeyAttributes.ATTR_SIGN, new byte[] { 1, 2, 3 });
		// The terminating NUL is part of the stored value, but getLabel must return "signer"
		// without it.
		attribute(out, BriviraKeyAttributes.ATTR_LABEL, "signer\0".getBytes(StandardCharsets.US_ASCII));
		// A four-byte big-endian 0x00000800, which is 2048.
		attribute(out, BriviraKeyAttributes.ATTR_MODULUS_BITS, new byte[] { 0, 0, 8, 0 });
		attribute(out, BriviraKeyAttributes.ATTR_MODULUS, modulus.toByteArray());
		// Bytes 01 00 01 are 0x010001, which is 65537.
		attribute(out, BriviraKeyAttributes.ATTR_PUBLIC_EXPONENT, new byte[] { 1, 0, 1 });
		// A two-byte value 0x0020, so the parser must read 32 from two bytes.
		attribute(out, BriviraKeyAttributes.ATTR_VALUE_LEN, new byte[] { 0, 0x20 });

		BriviraKeyAttributes a = new BriviraKeyAttributes(bytes.toByteArray());
		assertEquals(BriviraKeyAttributes.CLASS_PRIVATE_KEY, a.getKeyClass());
		assertEquals(BriviraKeyAttributes.KEY_TYPE_RSA, a.getKeyType());
		assertTrue(a.isPersistent());
		assertFalse(a.isExtractable());
		assertTrue(a.isImported());
		assertEquals("signer", a.getLabel());
		assertEquals(2048, a.getModulusBits());
		assertEquals(modulus, a.getModulus());
		assertEquals(BigInteger.valueOf(65537), a.getPublicExponent());
		assertEquals(32, a.getValueSize());

		// A null buffer must be rejected up front with IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> new BriviraKeyAttributes(null));
	}
}
