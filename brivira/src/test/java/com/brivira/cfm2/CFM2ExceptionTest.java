/*
 * Checks the message CFM2Exception builds from a status code and a call name. It also checks that
 * isAuthenticationFailure still finds a credentials failure when it is wrapped in another
 * exception.
 */
package com.brivira.cfm2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

@SuppressWarnings("deprecation")
class CFM2ExceptionTest {

	@Test
	void messageForAFailingStatus() {
		CFM2Exception credentials = new CFM2Exception(0x60000083, "login");
		assertTrue(credentials.getMessage().toLowerCase().contains("invalid user credentials"), credentials.getMessage());
		assertTrue(CFM2Exception.isAuthenticationFailure(new RuntimeException(credentials)));

		// The expected message names the call, then the status as 0x with eight hex digits, then
		// the text Util.getCfmErrorText gives for that code.
		String message = new CFM2Exception(0x40000040, "findKey").getMessage();
		assertEquals("The HSM call findKey failed with status 0x40000040: " + Util.getCfmErrorText(0x40000040), message);
	}
}
