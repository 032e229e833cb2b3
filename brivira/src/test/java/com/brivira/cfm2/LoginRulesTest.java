/*
 * Shows that after a refused login, the next HSM call logs in again from the brivira.* system
 * properties. With brivira.password cleared that call fails with status 0x60000081; once the
 * password is restored, the same call succeeds.
 */
package com.brivira.cfm2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.brivira.HsmTestSupport;

import org.junit.jupiter.api.Test;

class LoginRulesTest {

	@Test
	void aRefusedLoginLogsOutAndTheNextCallLogsInAgainFromTheSettings() throws Exception {
		HsmTestSupport.login();
		LoginManager lm = LoginManager.getInstance();
		CFM2Exception e = assertThrows(CFM2Exception.class, () -> lm.login("PARTITION_1", "crypto_user", "wrong"));
		assertEquals(0x60000083, e.getStatus());

		String password = System.getProperty("brivira.password");
		System.clearProperty("brivira.password");
		try {
			assertEquals(0x60000081, assertThrows(CFM2Exception.class, () -> Util.secureRandom(false, new byte[8])).getStatus());
		} finally {
			System.setProperty("brivira.password", password);
		}
		Util.secureRandom(false, new byte[8]);
	}
}
