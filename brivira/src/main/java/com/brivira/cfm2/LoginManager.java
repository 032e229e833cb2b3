package com.brivira.cfm2;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds the login to the HSM: one instance per process, with the application id and the session id
 * that the HSM gives at login. Every HSM operation passes that session id.
 * <p>
 * {@link #getInstanceWithLogin()} logs in by itself when no login has happened yet, with the
 * credentials from these Java system properties:
 * <ul>
 * <li><code>brivira.partition</code> - the HSM partition to log in to</li>
 * <li><code>brivira.user</code> - the crypto user's name</li>
 * <li><code>brivira.password</code> - the crypto user's password</li>
 * </ul>
 */
public class LoginManager {

	private static final Logger logger = LogManager.getLogger("LoginManager");

	private static LoginManager instance;

	/** Application id, set at login. */
	private int appId;

	/** Session id, set at login. */
	private int sessionId;

	/** Whether a login has succeeded; handleCfm2Failure clears it when the session is lost. */
	boolean loggedIn;

	private LoginManager() {
	}

	/**
	 * Gets the single LoginManager, without logging in.
	 * @return the LoginManager
	 */
	public static synchronized LoginManager getInstance() {
		if (instance == null) {
			instance = new LoginManager();
		}
		return instance;
	}

	/**
	 * Gets the single LoginManager, logging in first with the credentials of the system properties
	 * brivira.partition, brivira.user and brivira.password when no login has happened yet.
	 * @return the logged in LoginManager
	 * @throws CFM2Exception if a setting is missing (CREDENTIALS_NOT_FOUND) or the login fails
	 */
	public static synchronized LoginManager getInstanceWithLogin() throws CFM2Exception {
		LoginManager lm = getInstance();
		if (!lm.loggedIn) {
			String partition = System.getProperty("brivira.partition");
			String user = System.getProperty("brivira.user");
			String password = System.getProperty("brivira.password");
			if (partition == null || user == null || password == null) {
				throw new CFM2Exception(0x60000081, "getInstanceWithLogin");
			}
			lm.login(partition, user, password);
		}
		return lm;
	}

	/**
	 * Loads the native library.
	 */
	public void loadNative() {
		BindingLoader.loadNative();
	}

	/**
	 * Logs in to the HSM partition as the given crypto user. A new login replaces the session of an
	 * earlier one.
	 * @param  partition  String - partition name
	 * @param  user       String - crypto user name
	 * @param  password   String - crypto user password
	 * @throws CFM2Exception if the HSM refuses the login; wrong credentials give status 0x60000083
	 */
	public synchronized void login(String partition, String user, String password) throws CFM2Exception {
		int[] appIdOut = new int[1];
		int[] sessionIdOut = new int[1];

		int status = login(partition, user, password, appIdOut, sessionIdOut);
		Util.handleCfm2Failure(this, status, "login");

		appId = appIdOut[0];
		sessionId = sessionIdOut[0];
		loggedIn = true;
		logger.debug("Logged in to partition {} as {}, session {}", partition, user, sessionId);
	}

	/**
	 * @param  partition     String - partition name
	 * @param  user          String - crypto user name
	 * @param  password      String - crypto user password
	 * @param  appIdOut      int[1] - receives the application id
	 * @param  sessionIdOut  int[1] - receives the session id
	 */
	private native static int login(String partition, String user, String password, int[] appIdOut, int[] sessionIdOut);

	/**
	 * Gets the application id given at login.
	 * @return the application id, 0 before a login
	 */
	public int getAppid() {
		return appId;
	}

	/**
	 * Gets the session id given at login.
	 * @return the session id, 0 before a login
	 */
	public int getSessionid() {
		return sessionId;
	}
}
