/*
 * AES in CTR mode without padding, with 16-byte blocks and at most 1000 of them, for encrypt and
 * decrypt with an IvParameterSpec. processBlock passes the counter IV to
 * Cryptography.processAESDES. Because CTR needs no block alignment, padBytes only checks the size,
 * unpadBytes returns its input, and the output size is the buffered bytes plus the new input
 * without rounding. The counter is advanced by the inherited BriviraCTRBlockCipher.setNextIv.
 */
package com.brivira.crypto;

import com.brivira.cfm2.CFM2Exception;
import com.brivira.cfm2.Cryptography;
import com.brivira.utils.SizeUtil;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class BriviraAESCTRNoPaddingCipher extends BriviraCTRBlockCipher {
    private static final int BLOCK_SIZE = 16;
    private static final int MAX_BLOCKS = 16000 / BLOCK_SIZE;

    public BriviraAESCTRNoPaddingCipher() {
        super("AES", "CTR", "NoPadding", new String[] { "NoPadding" }, new String[] { "CTR" },
                new int[] { Cipher.ENCRYPT_MODE, Cipher.DECRYPT_MODE }, new Class<?>[] { IvParameterSpec.class },
                BLOCK_SIZE, MAX_BLOCKS);
    }

    @Override
    protected void processBlock(final int opmode, final byte[] input, final byte[] output, final byte[] iv,
            final SecretKey key) throws CFM2Exception {

        final Cryptography.CipherOperations operation = (opmode == Cipher.ENCRYPT_MODE)
                ? Cryptography.CipherOperations.AES_ENCRYPT_CTR : Cryptography.CipherOperations.AES_DECRYPT_CTR;

        Cryptography.processAESDES(operation, input, output, iv, key);
    }

    @Override
    protected byte[] unpadBytes(final byte[] input) throws BadPaddingException {
        // CTR output has the same length as its input, so nothing is stripped.
        return input;
    }

    @Override
    protected byte[] padBytes(final byte[] input) throws IllegalBlockSizeException {
        // With 16-byte blocks and 1000 blocks this is 16000 bytes, the most one call may pass.
        final int maxSize = (getBlockSize() * getMaxBlocks());

        if (getPadding().equalsIgnoreCase("nopadding")) {
            // throws IllegalBlockSizeException on failure
            SizeUtil.checkInputSize(this.getClass().getName(), input.length, maxSize);
        }

        // Nothing to pad, since it's just the actual amount of data
        // being sent in.
        return input;
    }

    @Override
    protected int engineGetOutputSize(final int inputLen) {
        // Without padding the result is never rounded up to a block; for example, 5 buffered bytes
        // plus 20 new ones give 25.
        return getBuffer().getSize() + inputLen;
    }
}
