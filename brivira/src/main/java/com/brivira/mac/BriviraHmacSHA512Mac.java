package com.brivira.mac;

/**
 * HmacSHA512 on the HSM: hash type 5, 64-byte MAC.
 */
public class BriviraHmacSHA512Mac extends BriviraMac {

	public BriviraHmacSHA512Mac() {
		super(5, 64);
	}

}
