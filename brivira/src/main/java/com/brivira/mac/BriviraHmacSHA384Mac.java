package com.brivira.mac;

/**
 * HmacSHA384 on the HSM: hash type 4, 48-byte MAC.
 */
public class BriviraHmacSHA384Mac extends BriviraMac {

	public BriviraHmacSHA384Mac() {
		super(4, 48);
	}

}
