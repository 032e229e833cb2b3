package com.brivira;

import com.brivira.cfm2.LoginManager;
import com.brivira.provider.BriviraProvider;

import java.io.File;
import java.io.InputStream;
import java.security.Security;
import java.util.Properties;

/**
 * Shared setup of the tests that reach the HSM stand-in: a fresh key store file, the crypto user's
 * login settings (the password as the stand-in's hsm-users.properties holds it) and the Brivira
 * provider.
 */
public final class HsmTestSupport {

	private static boolean loggedIn;

	private HsmTestSupport() {
	}

	/**
	 * Adds the Brivira provider if it is missing and, once per JVM, points hsm.stub.store at a
	 * fresh temp file, sets brivira.partition/user/password and logs in to PARTITION_1.
	 */
	public static synchronized void login() throws Exception {
		if (Security.getProvider("Brivira") == null) {
			Security.addProvider(new BriviraProvider());
		}
		if (loggedIn) {
			return;
		}
		File store = File.createTempFile("brivira-hsm-test", ".store");
		store.delete();
		store.deleteOnExit();
		System.setProperty("hsm.stub.store", store.getPath());
		Properties users = new Properties();
		try (InputStream in = HsmTestSupport.class.getClassLoader().getResourceAsStream("hsm-users.properties")) {
			users.load(in);
		}
		System.setProperty("brivira.partition", "PARTITION_1");
		System.setProperty("brivira.user", "crypto_user");
		System.setProperty("brivira.password", users.getProperty("PARTITION_1.crypto_user"));
		LoginManager.getInstanceWithLogin();
		loggedIn = true;
	}
}
