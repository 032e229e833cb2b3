/*
 * Compares SHA-256 from Brivira with the SUN provider. The cases are empty input, a 100-byte
 * message, and a 20,000-byte message fed in two updates that cross 16,000 bytes. A further case
 * checks that each digest call resets the state for the next message.
 */
package com.brivira.messagedigest;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.brivira.HsmTestSupport;

import java.security.MessageDigest;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class MessageDigestJobTest {

	@Test
	void sha256EqualsTheJdkOnBothSidesOfTheBufferSwitch() throws Exception {
		HsmTestSupport.login();
		MessageDigest jdk = MessageDigest.getInstance("SHA-256", "SUN");
		MessageDigest md = MessageDigest.getInstance("SHA-256", "Brivira");
		byte[] data = new byte[20000];
		Arrays.fill(data, (byte) 7);
		// One byte differs, so the data is not uniform.
		data[5] = 1;
		// digest() with no update is the hash of the empty message.
		assertArrayEquals(jdk.digest(new byte[0]), md.digest());
		assertArrayEquals(jdk.digest(Arrays.copyOf(data, 100)), md.digest(Arrays.copyOf(data, 100)));
		// 12,000 bytes are buffered, the next 8,000 pass the 16,000-byte switch
		md.update(data, 0, 12000);
		md.update(data, 12000, 8000);
		assertArrayEquals(jdk.digest(data), md.digest());
		// the next message starts afresh
		assertArrayEquals(jdk.digest(new byte[] { 3 }), md.digest(new byte[] { 3 }));
	}
}
