/*
 * Checks Brivira's X9-17-RNG. Two 32-byte draws must be non-zero and differ from each other, a
 * 16,000-byte request must succeed, and 16,001 bytes must be refused with
 * IllegalArgumentException.
 */
package com.brivira.random;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.brivira.HsmTestSupport;

import java.security.SecureRandom;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class SecureRandomJobTest {

	@Test
	void x917GivesRandomBytesUpTo16000AtOnce() throws Exception {
		HsmTestSupport.login();
		SecureRandom r = SecureRandom.getInstance("X9-17-RNG", "Brivira");
		byte[] a = new byte[32];
		byte[] b = new byte[32];
		r.nextBytes(a);
		r.nextBytes(b);
		assertFalse(Arrays.equals(a, new byte[32]));
		assertFalse(Arrays.equals(a, b));
		// 16,000 bytes is the largest single request accepted.
		r.nextBytes(new byte[16000]);
		assertThrows(IllegalArgumentException.class, () -> r.nextBytes(new byte[16001]));
	}
}
