/*
 * Bit string node holding raw bytes copied in and out, or parsed child tags.
 */
package com.brivira.asn1;

@Deprecated
public class BitstringTag extends SequenceTag {
	private byte[] contents;
	public BitstringTag() {
	}
	public BitstringTag(byte[] contents) {
		this.contents = contents.clone();
	}
	public byte[] getContents() {
		return contents.clone();
	}
}
