package com.brivira.mac;

/**
 * HmacSHA224 on the HSM: hash type 6, 28-byte MAC.
 */
public class BriviraHmacSHA224Mac extends BriviraMac {

	public BriviraHmacSHA224Mac() {
		super(6, 28);
	}

}
