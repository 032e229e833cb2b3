/*
 * Ordered list of child tags that only package code such as Parser can append to, while callers
 * read the children by index.
 */
package com.brivira.asn1;

import java.util.Vector;

@Deprecated
public class SequenceTag extends Tag {
	private Vector<Tag> items = new Vector<Tag>();
	public int size() {
		return items.size();
	}
	/**
	 * Bad indexes raise BriviraParserException instead of the Vector's own exception.
	 */
	public Tag elementAt(int i) throws BriviraParserException {
		if (i < 0 || i >= items.size()) {
			throw new BriviraParserException("Attempt to get item " + i + " of tag with only " + items.size() + " items");
		}
		return items.elementAt(i);
	}
	void addItem(Tag t) {
		items.addElement(t);
	}
}
