package com.brivira.asn1;

/**
 * Base type of every item the Parser returns.
 */
@Deprecated
public abstract class Tag {
}
