package com.brivira.asn1;

/**
 * An ASN.1 NULL; it has no contents.
 */
@Deprecated
public class NullTag extends Tag {
}
