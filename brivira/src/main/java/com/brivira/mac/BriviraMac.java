/*
 * Computes a MAC by collecting input in a StreamBuffer and making a single Util.generateHmac call
 * at engineDoFinal. That call uses the algorithm code and MAC length fixed at construction and the
 * key handle set by engineInit. engineReset runs from the constructor and from engineInit, giving
 * a fresh log id and an empty buffer, so data fed before init is dropped. Input is capped at
 * MAX_SUPPORTED_HMAC_LEN bytes, and size violations surface as IllegalStateException.
 */
package com.brivira.mac;

import com.brivira.cfm2.CFM2Exception;
import com.brivira.cfm2.ImportKey;
import com.brivira.cfm2.Util;
import com.brivira.key.BriviraKey;
import com.brivira.utils.CryptoId;
import com.brivira.utils.SizeUtil;
import com.brivira.utils.StreamBuffer;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.MacSpi;
import javax.crypto.SecretKey;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BriviraMac extends MacSpi {

	private static final Logger logger = LogManager.getLogger("BriviraMac");

	/**
	 * Upper bound of 16000, checked in engineUpdate(byte[], int, int) and again on the buffered
	 * data in engineDoFinal.
	 */
	public static final int MAX_SUPPORTED_HMAC_LEN = (16 * 1000);

	private StreamBuffer buffer;

	private int algorithm;

	private int macSize;

	/**
	 * Stays 0 until engineInit stores the handle of the given or imported key.
	 */
	private long key_handle; // cfm2 handle

	private int logId;

	public BriviraMac(int algorithmCode, int macSize) {
		engineReset();
		setAlgorithm(algorithmCode);
		this.macSize = macSize;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see javax.crypto.MacSpi#engineDoFinal()
	 */
	@Override
	protected byte[] engineDoFinal() {
		logger.traceEntry("LogId {} ", getLogId());

		// If getOldestBytes returns null, the size check is skipped and null is handed to
		// generateHmac.
		byte[] data = buffer.getOldestBytes();
		byte[] digest = null;
		try {
			if (data != null) {
				SizeUtil.checkInputSize(this.getClass().getName(), data.length, MAX_SUPPORTED_HMAC_LEN);
			}

			digest = Util.generateHmac(getAlgorithm(), key_handle, data, engineGetMacLength());
		} catch (CFM2Exception e) {
			logger.catching(e);
			throw new RuntimeException(e);
		} catch (IllegalArgumentException e) {
			throw new IllegalStateException(e);
		}

		return digest;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see javax.crypto.MacSpi#engineGetMacLength()
	 */
	@Override
	protected int engineGetMacLength() {
		return macSize;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see javax.crypto.MacSpi#engineInit(java.security.Key,
	 * java.security.spec.AlgorithmParameterSpec)
	 */
	@Override
	protected void engineInit(Key key, AlgorithmParameterSpec spec) throws InvalidKeyException, InvalidAlgorithmParameterException {
		// Only a null spec and a SecretKey are accepted, and both checks run before any state
		// changes.
		if (spec != null) {
			throw new InvalidAlgorithmParameterException("unknown parameter type.");
		}

		if (!(key instanceof SecretKey)) {
			throw new InvalidKeyException("Secret key expected");
		}

		engineReset();
		logger.traceEntry("LogId {} ", getLogId());
		if (!(key instanceof BriviraKey)) {
			logger.info("LogId {} Provided key is not a Brivira Key.. Attempting Import", getLogId());
			// The cast assumes the import yields a BriviraKey; its handle is used from then on.
			Key importedKey = ImportKey.implicitImportKey(key, null);
			key_handle = ((BriviraKey) importedKey).getHandle();
		} else {
			key_handle = ((BriviraKey) key).getHandle();
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see javax.crypto.MacSpi#engineReset()
	 */
	@Override
	protected void engineReset() {
		setLogId(CryptoId.getId());
		buffer = new StreamBuffer();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see javax.crypto.MacSpi#engineUpdate(byte)
	 */
	@Override
	protected void engineUpdate(byte b) {
		logger.traceEntry("LogId {} ", getLogId());
		buffer.update(b);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see javax.crypto.MacSpi#engineUpdate(byte[], int, int)
	 */
	@Override
	protected void engineUpdate(byte[] b, int offset, int len) {
		try {
			logger.traceEntry("LogId {} offset {}} len {}", getLogId(), offset, len);
			// The check runs before the bytes are appended, so input that would pass the limit is
			// rejected and not buffered.
			SizeUtil.checkInputSize(this.getClass().getName(), buffer.getPaddedSize(len), MAX_SUPPORTED_HMAC_LEN);
			buffer.update(b, offset, len);
		} catch (IllegalArgumentException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @return the algorithm
	 */
	protected int getAlgorithm() {
		return algorithm;
	}

	/**
	 * @param algorithm
	 *            the algorithm to set
	 */
	protected void setAlgorithm(int algorithm) {
		this.algorithm = algorithm;
	}

	/**
	 * @return the logId
	 */
	public int getLogId() {
		return logId;
	}

	/**
	 * @param logId
	 *            the logId to set
	 */
	public void setLogId(int logId) {
		this.logId = logId;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}
}
