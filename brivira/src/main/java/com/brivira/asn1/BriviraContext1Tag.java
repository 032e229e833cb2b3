package com.brivira.asn1;

/**
 * A context-specific [1] item; its contents are parsed as a sequence of items.
 */
@Deprecated
public class BriviraContext1Tag extends SequenceTag {
}
