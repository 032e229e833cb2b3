/*
 * Octet string node holding raw bytes copied in and out, or parsed child tags.
 */
package com.brivira.asn1;

@Deprecated
public class OctetStringTag extends SequenceTag {
	private byte[] contents;
	public OctetStringTag() {
	}
	public OctetStringTag(byte[] contents) {
		this.contents = contents.clone();
	}
	public byte[] getContents() {
		return contents.clone();
	}
}
