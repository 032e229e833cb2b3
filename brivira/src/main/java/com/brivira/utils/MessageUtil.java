/*
 * Looks up message text by key in an error or an info resource bundle, both loaded once when the
 * class initializes, and optionally fills MessageFormat placeholders from the given arguments.
 * Also logs byte arrays as hex at debug level and writes raw bytes to a file.
 */
package com.brivira.utils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MessageUtil {
	private static ResourceBundle errorBundle;
	private static ResourceBundle infoBundle;
	private static HashMap<String, ResourceBundle> bundleMap;
	public static final String ERROR = "ERROR";
	public static final String INFO = "INFO";
	private static final Logger logger = LogManager.getLogger("MessageUtil");

	static {
		errorBundle = ResourceBundle.getBundle("BriviraErrors");
		infoBundle = ResourceBundle.getBundle("BriviraInfo");
		bundleMap = new HashMap<String, ResourceBundle>();
		bundleMap.put(ERROR, errorBundle);
		bundleMap.put(INFO, infoBundle);
	}

	public static String getInfo(String messageId) {
		return getLocalizedMessage(INFO, messageId);
	}

	public static String getInfo(String messageId, Object... objects) {
		String msg = getLocalizedMessage(INFO, messageId);
		// Placeholders such as {0} and {1} in the stored text take the arguments in order.
		return MessageFormat.format(msg, objects);
	}

	public static String getError(String messageId) {
		return getLocalizedMessage(ERROR, messageId);
	}

	public static String getError(String messageId, Object... objects) {
		String msg = getLocalizedMessage(ERROR, messageId);
		return MessageFormat.format(msg, objects);
	}

	/**
	 * Each failed check throws IllegalArgumentException naming the key and source, rather than the
	 * missing-resource exception ResourceBundle would raise.
	 */
	private static String getLocalizedMessage(String source, String messageId) {
		if (!bundleMap.containsKey(source)) {
			throw new IllegalArgumentException("BUG: unknown source: " + source);
		}
		ResourceBundle bundle = bundleMap.get(source);

		if (bundle == null) {
			throw new IllegalArgumentException("BUG: no bundle for source: "
					+ source);
		}
		if (!bundle.containsKey(messageId)) {
			throw new IllegalArgumentException("BUG: key: " + messageId
					+ " not found in source: " + source);
		}
		return bundle.getString(messageId);
	}

	public static void dumpBytes(String label, byte bytes[]) {
		if (label == null || label.isEmpty()) {
			label = "Empty";
		}
		StringBuilder sb = new StringBuilder();
		sb.append(label + ":");
		if (bytes == null) {
			sb.append("NULL");
			logger.debug(sb.toString());
			return;
		}
		dumpBytes(label, bytes, 0, bytes.length);
	}

	public static void dumpBytes(String label, byte bytes[], int offset,
			int length) {
		if (label == null || label.isEmpty()) {
			label = "Empty";
		}
		StringBuilder sb = new StringBuilder();
		sb.append(label + ":");
		if (bytes == null) {
			sb.append("NULL");
			logger.debug(sb.toString());
			return;
		}
		for (int i = offset; i < (offset + length); i++) {
			// Breaks fall on absolute indexes, not relative to offset: with offset 3, bytes 3 to
			// 15 follow the label on its line and the first break comes before index 16.
			if (i % 16 == 0) {
				sb.append('\n');
			}
			sb.append(String.format("%02x ", bytes[i]));
		}
		logger.debug(sb.toString());
	}

	public static void dumpBytesToFile(String filename, byte bytes[]) {
		FileOutputStream ofs = null;
		// Overwrites any existing file; I/O failures are logged, not thrown, and the stream is
		// closed in finally.
		try {
			ofs = new FileOutputStream(filename);
			ofs.write(bytes);
		} catch (IOException e) {
			logger.catching(e);
		} finally {
			if (ofs != null) {
				try {
					ofs.close();
				} catch (IOException e) {
					logger.catching(e);
				}
			}
		}
	}
}
