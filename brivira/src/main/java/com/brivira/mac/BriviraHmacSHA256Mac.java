package com.brivira.mac;

/**
 * HmacSHA256 on the HSM: hash type 3, 32-byte MAC.
 */
public class BriviraHmacSHA256Mac extends BriviraMac {

	public BriviraHmacSHA256Mac() {
		super(3, 32);
	}

}
