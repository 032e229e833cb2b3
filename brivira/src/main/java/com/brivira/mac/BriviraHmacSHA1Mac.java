package com.brivira.mac;

/**
 * HmacSHA1 on the HSM: hash type 2, 20-byte MAC.
 */
public class BriviraHmacSHA1Mac extends BriviraMac {

	public BriviraHmacSHA1Mac() {
		super(2, 20);
	}

}
