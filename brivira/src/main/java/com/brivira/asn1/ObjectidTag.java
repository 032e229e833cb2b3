/*
 * Object identifier node; raw content bytes copied in and out.
 */
package com.brivira.asn1;

@Deprecated
public class ObjectidTag extends Tag {
	private byte[] id;
	public ObjectidTag(byte[] id) {
		this.id = id.clone();
	}
	public byte[] getId() {
		return id.clone();
	}
}
