package com.brivira.cfm2;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Loads the native library "brivira" that every native method of com.brivira.cfm2 is bound to. The
 * library is looked up by name on java.library.path.
 */
public class BindingLoader {

	private static final Logger logger = LogManager.getLogger("BindingLoader");

	/** Set once the library is loaded, so later calls do nothing. */
	private static boolean loaded = false;

	/**
	 * Loads the native library once per class loader. A library that can't be found throws
	 * UnsatisfiedLinkError, and the next call tries again.
	 */
	public static synchronized void loadNative() {
		if (!loaded) {
			System.loadLibrary("brivira");
			loaded = true;
			logger.debug("Loaded native library brivira");
		}
	}
}
