/*
 * Computes a digest by collecting input in a StreamBuffer and hashing it in one native
 * Util.generateHash call at the end. When an update would push the padded buffered size past
 * MAX_SUPPORTED_DIGEST_LEN, the buffered bytes move into a MessageDigest from the SUN provider,
 * and every later update streams there. The code keeps one of buffer and sunDigest set.
 * engineReset, which the constructor also calls, returns to buffering with a new log id.
 * Subclasses fix the algorithm id and digest length through the constructor.
 */
package com.brivira.messagedigest;

import com.brivira.cfm2.CFM2Exception;
import com.brivira.cfm2.Util;
import com.brivira.utils.BlockCipherBuffer;
import com.brivira.utils.CryptoId;
import com.brivira.utils.StreamBuffer;

import java.security.DigestException;
import java.security.MessageDigest;
import java.security.MessageDigestSpi;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

abstract class BriviraMessageDigest extends MessageDigestSpi {

	
	private static final Logger logger = LogManager.getLogger("BriviraMessageDigest");
	private static final int MAX_SUPPORTED_DIGEST_LEN = 16000;

	
	// buffers the bytes until they exceed MAX_SUPPORTED_DIGEST_LEN,
	// after which the SUN digest takes over
	private StreamBuffer buffer;
	/**
	 * Null while buffering; once set, it takes all further input until engineReset.
	 */
	private MessageDigest sunDigest;

	private int algorithm;
	private int digestSize;
	
	/**
	 * Refreshed from CryptoId on each reset and used only to tag trace output.
	 */
	private int logId;
	
	/**
	 * Returns null after the switch to the SUN digest.
	 */
	public BlockCipherBuffer getBuffer() {
		return buffer;
	}	
	
	public BriviraMessageDigest(int algorithm, int digestSize) {
		
		// Creates the first StreamBuffer; without it the first update would find both buffer and
		// sunDigest null.
		engineReset();
		
		setAlgorithm(algorithm);
		setDigestSize(digestSize);
		
	}

	@Override
	protected void engineUpdate(byte input) {

		logger.traceEntry("LogId {} ", getLogId());
		
		// Wrapping the byte lets the single-byte path share the range check and the size switch.
		engineUpdate(new byte[] { input }, 0, 1);
	}

	@Override
	protected void engineUpdate(byte[] input, int offset, int len) {

		logger.traceEntry("LogId {} ", getLogId());
		
		if (offset + len > input.length) {
			throw new IllegalArgumentException();
		}

		if (sunDigest == null) {

			// bytes are padded to a certain size 
			// check if buffer is going to violate this size
			
			if (buffer.getPaddedSize(len) > MAX_SUPPORTED_DIGEST_LEN) {
				
				// create sunDigest instance if its null
				
				try {
					
					// A null name means the algorithm id has no JCA digest name, so streaming
					// cannot continue.
					String mdName = Util.getMessageDigestName(getAlgorithm());
		
					if (mdName == null) {
						throw new RuntimeException("Could not get message digest name");
					}
		
					sunDigest = MessageDigest.getInstance(mdName, "SUN");
					
					// update SUN sunDigest with the existing content of the buffer
					// and release all resources held by the buffer
					
					if (buffer.getSize() > 0) {
						// Buffered bytes go in first so the SUN digest sees the message in order.
						// For example, with 15,990 bytes buffered, an update whose padded size
						// passes 16,000 feeds those 15,990 bytes here and then its own bytes
						// below.
						sunDigest.update(buffer.getOldestBytes());
					}
					
					// engineDigest checks buffer before sunDigest, so keeping the buffer would
					// hash only the stale buffered bytes.
					buffer = null;
					
				} catch (NoSuchAlgorithmException | NoSuchProviderException e) {
					throw new RuntimeException(e);
				}
			}
		} 

		if (sunDigest != null) {
			sunDigest.update(input, offset, len);
		} else if (buffer != null) {
			buffer.update(input, offset, len);
		} else {
			throw new RuntimeException("BUG: Both buffer and sunDigest are null");
		}
		
	}

	@Override
	protected byte[] engineDigest() {
		
		logger.traceEntry("LogId {} ", getLogId());
		
		byte[] digest = null;

		if (buffer != null) {
			
			// A null result is hashed as an empty message.
			byte[] messageBytes = buffer.getOldestBytes();
			
			if (messageBytes == null) {
				messageBytes = new byte[0];
			}
			
			try {

				logger.trace("LogId {} DigestLength {}", getLogId(), engineGetDigestLength());
				
				digest = Util.generateHash(getAlgorithm(), messageBytes, engineGetDigestLength());
				
			} catch (CFM2Exception e) {
				logger.error("Failed to generate hash");
				// engineDigest declares no checked exceptions, so the native failure is rethrown
				// unchecked.
				throw new RuntimeException("exception in native code : " + e.getMessage(), e);
			}
		} else if (sunDigest != null) {
			// digest() resets the SUN digest, but buffer stays null, so later updates keep
			// streaming into it.
			digest = sunDigest.digest();
		} else {
			throw new RuntimeException("BUG: Both buffer and sunDigest are null");
		}
		
		return digest;
	}

	@Override
	protected int engineGetDigestLength() {
		return digestSize;
	}
	

	@Override
	protected int engineDigest(byte[] buf, int offset, int len) throws DigestException {

		logger.traceEntry("LogId {} offset {} Len {}", getLogId(), offset, len);
		
		if (offset + len > buf.length) {
			throw new DigestException("input buffer is too short to hold the result");
		}
			
		// Rejected before hashing, so the buffered input is not consumed.
		if (len < engineGetDigestLength()) {
			throw new DigestException("input length is less than digest length");
		}
		
		byte[] ret = engineDigest();
		
		// Guards against a hash whose length differs from the configured digestSize.
		if (ret.length != engineGetDigestLength()) {
			throw new DigestException(String.format("BUG: Expected digest size of %d got %d", engineGetDigestLength(), ret.length));
		}
		
		System.arraycopy(ret, 0, buf, offset, ret.length);
		
		return ret.length;
	}


	@Override
	protected void engineReset() {
		
		setLogId(CryptoId.getId());
		
		buffer = new StreamBuffer();
		sunDigest = null;
	}
	
	protected int getAlgorithm() {
		return algorithm;
	}

	protected void setAlgorithm(int algorithm) {
		this.algorithm = algorithm;
	}

	protected void setDigestSize(int digestSize) {
		this.digestSize = digestSize;
	}

	public int getLogId() {
		return logId;
	}

	public void setLogId(int logId) {
		this.logId = logId;
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}
	
}
