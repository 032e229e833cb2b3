/*
 * Shared base for block ciphers that pads, processes and unpads data. Subclasses supply
 * processBlock for the actual device call and may override setNextIv for IV chaining. padBytes
 * works on input before processBytes, and unpadBytes works on the result afterwards. Only
 * PKCS5Padding changes the data; NoPadding only checks that the length is a whole number of
 * blocks. processBytes passes the current IV to processBlock and then hands the ciphertext side of
 * the call to setNextIv, so state can carry across calls.
 */
package com.brivira.crypto;

import com.brivira.cfm2.CFM2Exception;
import com.brivira.utils.MessageUtil;
import com.brivira.utils.Paddings;
import com.brivira.utils.SizeUtil;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class BriviraSymmetricBlockCipher extends BriviraCipher {
	
	static final Logger logger = LogManager.getLogger("BriviraSymmetricCipher");
	
	/**
	 * Strips padding only when the padding is PKCS5Padding; other paddings return the input
	 * unchanged. The trace shows how many bytes were removed.
	 */
	@Override
	protected byte[] unpadBytes(byte[] input) throws BadPaddingException {
		
		int c = input.length; // save size
		
		if (getPadding().equalsIgnoreCase("pkcs5padding")) {
			input = Paddings.unpadPKCS5(input, getBlockSize());
		}
		
		logger.traceEntry("{} Unpadded {} bytes", getAlgorithm(), (c -input.length));
		
		return input;
	}

	@Override
	protected byte[] padBytes(byte[] input) throws IllegalBlockSizeException  {
		
		// This is the largest input accepted; for example, 16-byte blocks with maxBlocks 4 allow
		// 64 bytes.
		int maxSize = getBlockSize() * (getMaxBlocks());
		
		// NoPadding input must fit in maxSize and be whole blocks, so 33 bytes with a 16-byte
		// block throws IllegalBlockSizeException.
		if (getPadding().equalsIgnoreCase("nopadding") ) {
			  SizeUtil.checkInputSize(this.getClass().getName(), input.length, maxSize);
			  if ((input.length % getBlockSize()) != 0) {
				  throw new IllegalBlockSizeException(MessageUtil.getError(
	                      "BAD_INPUT_PADDING", 
	                      this.getAlgorithm() + "/" + getMode() + "/" + getPadding(),
	                      getBlockSize()));
			  }
		}
		
		// The size limit is checked on the unpadded length, before padPKCS5 adds its bytes.
		if (getPadding().equalsIgnoreCase("pkcs5padding") ) {
			  SizeUtil.checkInputSize(this.getClass().getName(), input.length, maxSize);
			  input = Paddings.padPKCS5(input, getBlockSize());
		}
		return input;
	}	

	/**
	 * The output array arrives allocated with input.length bytes, and the IV may be whatever
	 * getCurrentIv returned.
	 */
	protected abstract void processBlock(int opmode, byte[] input, byte[] output, byte[] iv, SecretKey key) throws CFM2Exception;
	
	/**
	 * Receives the ciphertext side of each processed chunk; the base class ignores it.
	 */
	protected void setNextIv(byte[] source) {
		// NO-OP unless overridden
	}
		
	@Override
	protected byte[] processBytes(byte[] input, boolean isFinal) throws CFM2Exception, BadPaddingException {
		
		// A block cipher keeps the length, so the output is as long as the input.
		int outputSize = input.length;
		
		// allocate output
		byte[] output = new byte[outputSize];
		
		byte[] currentIv = getCurrentIv();
		
		processBlock( getOpmode(), input , output, currentIv, (SecretKey)getKey() );
		
		// source for the next iv, encrypt: output, decrypt: input (orig)
		byte[] src = getOpmode() == Cipher.ENCRYPT_MODE ? output : input; 
		// Taking the ciphertext side in both directions makes encryption and decryption carry the
		// same value forward.
		setNextIv(src);
		
		return output;
	}

	public BriviraSymmetricBlockCipher(String algorithm,
			String defaultMode, 
			String defaultPadding,
			String[] supportedPaddings,
			String[] supportedModes,
			int[] supportedOpmodes,
			Class<?>[] specTypes,
			int blockSize, 
			int maxBlocks) {
		super(algorithm, defaultMode, defaultPadding, 
			  supportedPaddings, supportedModes, supportedOpmodes, specTypes, blockSize, maxBlocks);
	}
	
	public BriviraSymmetricBlockCipher(String algorithm,
			String defaultMode, 
			String defaultPadding,
			String[] supportedPaddings,
			String[] supportedModes,
			int[] supportedOpmodes,
			Class<?>[] specTypes,
			int blockSize, 
			int maxBlocks,
			int aadBlockSize,
			int aadMaxBlocks) {
		super(algorithm, defaultMode, defaultPadding, 
			  supportedPaddings, supportedModes, supportedOpmodes, specTypes, blockSize, maxBlocks, aadBlockSize, aadMaxBlocks);
	}
	

	@Override
	protected int engineGetOutputSize(int inputLen) {		
		// Without padding, the size comes straight from the buffer's padded size for the new
		// input.
		if (getPadding().equalsIgnoreCase("nopadding" )) // if there is no padding
			return getBuffer().getPaddedSize(inputLen);
		else {
			int extra = 0;
			// When encrypting or wrapping, PKCS5 adds one whole extra block if buffered plus new
			// bytes are an exact multiple of the block size. With 0 bytes buffered, 32 new bytes
			// and 16-byte blocks, this gives getPaddedSize(32) + 16.
			if ((getOpmode() == Cipher.ENCRYPT_MODE || getOpmode() == Cipher.WRAP_MODE )
					&& ((inputLen + getBuffer().getSize()) % getBlockSize()) == 0)
				extra = getBlockSize();
			 
			return getBuffer().getPaddedSize(inputLen) + extra;
		}
	}	
}
