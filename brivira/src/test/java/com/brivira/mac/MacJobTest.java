/*
 * Checks HmacSHA256 on Brivira against SunJCE with the same 32-byte key. The Mac must be reusable
 * after doFinal, byte and array updates must add up to one message, and input past 16,000 bytes in
 * one message must be refused with IllegalStateException.
 */
package com.brivira.mac;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.brivira.HsmTestSupport;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class MacJobTest {

	@Test
	void hmacSha256EqualsTheJdkAndRefusesOver16000Bytes() throws Exception {
		HsmTestSupport.login();
		SecretKeySpec key = new SecretKeySpec("0123456789abcdef0123456789abcdef".getBytes(), "HmacSHA256");
		Mac jdk = Mac.getInstance("HmacSHA256", "SunJCE");
		jdk.init(key);
		Mac mac = Mac.getInstance("HmacSHA256", "Brivira");
		mac.init(key);
		byte[] data = "brivira mac data".getBytes();
		assertArrayEquals(jdk.doFinal(data), mac.doFinal(data));
		// the key is kept for the next message
		mac.update(data, 0, 3);
		// Three bytes from the array plus one single byte make the four-byte message that the JDK
		// side gets whole.
		mac.update(data[3]);
		assertArrayEquals(jdk.doFinal(new byte[] { data[0], data[1], data[2], data[3] }), mac.doFinal());

		// Exactly 16,000 bytes are accepted, and the next byte is refused.
		mac.update(new byte[16000]);
		assertThrows(IllegalStateException.class, () -> mac.update(new byte[1]));
	}
}
