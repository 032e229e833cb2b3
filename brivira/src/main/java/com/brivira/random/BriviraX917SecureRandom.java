package com.brivira.random;

/**
 * The "X9-17-RNG" SecureRandom: random bytes from the HSM's generator.
 */
public class BriviraX917SecureRandom extends BriviraSecureRandom {

	private static final long serialVersionUID = 1L;

	/**
	 * Largest request, in bytes, for one native call; the same 16000-byte cap as the other
	 * native buffers.
	 */
	private static final int MAX_RANDOM_SIZE = 16000;

	@Override
	int getMaxSize() {
		return MAX_RANDOM_SIZE;
	}

}
