/*
 * Fills random-byte requests from the native Util.secureRandom, passing the fips flag, after
 * checking the request length against the subclass's getMaxSize. Seeding from outside is refused.
 */
package com.brivira.random;

import com.brivira.cfm2.CFM2Exception;
import com.brivira.cfm2.Util;
import com.brivira.utils.SizeUtil;

import java.security.SecureRandomSpi;

public abstract class BriviraSecureRandom extends SecureRandomSpi {

	private static final long serialVersionUID = 1L;
	abstract int getMaxSize();
	/**
	 * Left false by the no-argument constructor.
	 */
	private boolean fips;
	public BriviraSecureRandom() {

	}

	protected BriviraSecureRandom(boolean fips) {
		this.fips = fips;
	}

	@Override
	protected void engineNextBytes(byte[] bytes) {

		SizeUtil.checkInputSize(this.getClass().getName(), bytes.length , getMaxSize());

		try {
			Util.secureRandom(fips, bytes);
		} catch (CFM2Exception e) {
			throw new RuntimeException("exception in native code : " + e.getMessage(), e);
		}
	}

	@Override
	protected byte[] engineGenerateSeed(int numBytes) {

		byte[] seed = new byte[numBytes];
		// Seeds come from the same native generator under the same size limit.
		engineNextBytes(seed);
		return seed;
	}

	@Override
	protected void engineSetSeed(byte[] seed) {
		throw new UnsupportedOperationException();
	}

}
