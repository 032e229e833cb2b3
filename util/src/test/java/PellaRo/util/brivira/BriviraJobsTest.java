/*
 * Runs the HSM jobs genKey and sign_verify_vimass and a LoginManager login against the HSM stub,
 * judging the jobs by what they print to System.out. The store file named in hsm.stub.store is set
 * up once, before any test.
 */
package PellaRo.util.brivira;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivira.cfm2.CFM2Exception;
import com.brivira.cfm2.LoginManager;
import com.brivira.cfm2.Util;
import com.brivira.key.BriviraRSAPrivateKey;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BriviraJobsTest {

	@BeforeAll
	static void freshStore() throws Exception {
		// Only the temp file's name is wanted: deleting it lets the stub start with no store, and
		// deleteOnExit removes whatever is written at that path when the JVM ends.
		File store = File.createTempFile("brivira-hsm-util", ".store");
		store.delete();
		store.deleteOnExit();
		System.setProperty("hsm.stub.store", store.getPath());
	}

	/** Runs the job and gives what it printed. */
	private static String output(Runnable job) {
		// System.out is put back in finally even when the job throws, so later tests print to the
		// console again.
		PrintStream out = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setOut(new PrintStream(captured, true));
		try {
			job.run();
		} finally {
			System.setOut(out);
		}
		return captured.toString();
	}

	@Test
	void genKeyMakesAPersistentRsaPair() throws Exception {
		String printed = output(genKey::runGenKey);
		assertTrue(printed.contains("sessionID:") && !printed.contains("Exception"), printed);
		BriviraRSAPrivateKey key = (BriviraRSAPrivateKey) Util.findFirstBriviraKey("privatekey");
		assertTrue(key.isPersistent());
		assertEquals(2048, key.getModulus().bitLength());
	}

	@Test
	void signVerifyPasses() {
		String printed = output(sign_verify_vimass::runTest);
		assertTrue(printed.contains("verify passed"), printed);
	}

	@Test
	void aWrongPasswordIsRefusedAsInvalidCredentials() {
		LoginManager lm = LoginManager.getInstance();
		lm.loadNative();
		CFM2Exception e = assertThrows(CFM2Exception.class, () -> lm.login("PARTITION_1", "crypto_user", "wrong"));
		// The status code and message prefix are those the test expects for bad credentials.
		assertEquals(0x60000083, e.getStatus());
		assertTrue(e.getMessage().startsWith("Invalid user credentials"), e.getMessage());
	}
}
