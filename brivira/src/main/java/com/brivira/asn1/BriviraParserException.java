/*
 * Checked exception for malformed or unsupported parser input and for bad SequenceTag indexes;
 * each constructor only passes its arguments on to Exception.
 */
package com.brivira.asn1;

@Deprecated
public class BriviraParserException extends Exception {
	private static final long serialVersionUID = 1L;
	public BriviraParserException() {
	}
	public BriviraParserException(String message) {
		super(message);
	}
	public BriviraParserException(Throwable cause) {
		super(cause);
	}
	public BriviraParserException(String message, Throwable cause) {
		super(message, cause);
	}
	public BriviraParserException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

}
