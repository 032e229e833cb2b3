/*
 * AES in ECB mode declared with PKCS5Padding, with 16-byte blocks and at most 1000 of them, for
 * encrypt and decrypt with no parameter spec types. Besides the padding names given to super, it
 * matches the NoPadding ECB cipher and runs the same ECB operation.
 */
package com.brivira.crypto;

import com.brivira.cfm2.CFM2Exception;
import com.brivira.cfm2.Cryptography;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

public class BriviraAESECBPKCS5PaddingCipher extends BriviraECBBlockCipher {
    private static final int BLOCK_SIZE = 16;
    private static final int MAX_BLOCKS = 16000 / BLOCK_SIZE;

    public BriviraAESECBPKCS5PaddingCipher() {
        super("AES", "ECB", "PKCS5Padding", new String[] { "PKCS5Padding" }, new String[] { "ECB" },
                new int[] { Cipher.ENCRYPT_MODE, Cipher.DECRYPT_MODE }, null, BLOCK_SIZE, MAX_BLOCKS);
    }

    @Override
    protected void processBlock(final int opmode, final byte[] input, final byte[] output, final byte[] iv_unused,
            final SecretKey key) throws CFM2Exception {

        final Cryptography.CipherOperations operation = (opmode == Cipher.ENCRYPT_MODE)
                ? Cryptography.CipherOperations.AES_ENCRYPT_ECB : Cryptography.CipherOperations.AES_DECRYPT_ECB;

        // The iv_unused argument is ignored and null is sent, because ECB takes no IV.
        Cryptography.processAESDES(operation, input, output, null, key);
    }
}
