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

/**
 * This class implements MacSpi using a BriviraKey.
 */
public class BriviraMac extends MacSpi {
	private static final Logger logger = LogManager.getLogger("BriviraMac");
	/**
	 * The limit is 16000 bytes, not 16384.
	 */
	public static final int MAX_SUPPORTED_HMAC_LEN = 16 * 1000;
	private StreamBuffer buffer;
	private int algorithm;
	private int macSize;
	private long key_handle;
	private int logId;

	public BriviraMac(int algorithmCode, int macSize) {
		// Reset first so the buffer and log id exist before any update; without it an update
		// before init would hit a null buffer.
		engineReset();
		setAlgorithm(algorithmCode);
		this.macSize = macSize;
	}

	@Override
	protected byte[] engineDoFinal() {

		logger.traceEntry("LogId {} ", getLogId());
		byte[] data = buffer.getOldestBytes();
		byte[] digest = null;

		try {

			// With nothing buffered, data is null; the size check is skipped and null goes to
			// generateHmac.
			if (data != null) {

				// Check the size of input
				SizeUtil
						.checkInputSize(this.getClass().getName(),
								data.length, MAX_SUPPORTED_HMAC_LEN);

			}

			digest = Util.generateHmac(getAlgorithm(), key_handle, data,
					engineGetMacLength());

			return digest;
		} catch (CFM2Exception e) {
			logger.catching(e);
			// engineDoFinal cannot throw checked exceptions, so CFM2Exception is wrapped.
			throw new RuntimeException(e);
		} catch (IllegalArgumentException e) {
			throw new IllegalStateException(e);
		}

	}

	@Override
	protected int engineGetMacLength() {
		return macSize;
	}

	@Override
	protected void engineInit(Key key, AlgorithmParameterSpec spec)
			throws InvalidKeyException, InvalidAlgorithmParameterException {

		// Hmac uses no parameters
		if (spec != null)
			throw new InvalidAlgorithmParameterException(
					"unknown parameter type.");

		// Only accept secret keys
		if (!(key instanceof SecretKey))
			throw new InvalidKeyException("Secret key expected");

		// Reset to a fresh state.
		// Note: This line also assigns StreamBuffer to buffer
		engineReset();

		logger.traceEntry("LogId {} ", getLogId());

		if (!(key instanceof BriviraKey)) {

			logger.info(
					"LogId {} Provided key is not a Brivira Key.. Attempting Import",
					getLogId());
			// A non-Brivira secret key is imported, and the result is cast to BriviraKey to obtain
			// its handle.
			Key importedKey = ImportKey.implicitImportKey(key, null);
			key_handle = ((BriviraKey) importedKey).getHandle();

		} else
			key_handle = ((BriviraKey) key).getHandle();

	}

	@Override
	protected void engineReset() {
		setLogId(CryptoId.getId());
		// A reset clears buffered data and takes a new log id but keeps key_handle, so the same
		// key serves the next MAC.
		buffer = new StreamBuffer();
	}

	@Override
	protected void engineUpdate(byte b) {
		logger.traceEntry("LogId {} ", getLogId());
		buffer.update(b);
	}

	@Override
	protected void engineUpdate(byte[] b, int offset, int len) {
		try {
			logger.traceEntry("LogId {} offset {}} len {}", getLogId(), offset,
					len);
			// The limit is checked before appending, so oversized input never enters the buffer.
			SizeUtil.checkInputSize(this.getClass().getName(),
					buffer.getPaddedSize(len), MAX_SUPPORTED_HMAC_LEN);
			buffer.update(b, offset, len);
		} catch (IllegalArgumentException e) {
			throw new IllegalStateException(e);
		}
	}

	protected int getAlgorithm() {
		return algorithm;
	}

	protected void setAlgorithm(int algorithm) {
		this.algorithm = algorithm;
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
