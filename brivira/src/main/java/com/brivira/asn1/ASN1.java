package com.brivira.asn1;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Common base of the asn1 Parser and Encoder; holds the logger they share.
 */
@Deprecated
public abstract class ASN1 {
	protected static final Logger logger = LogManager.getLogger("ASN1");
}
