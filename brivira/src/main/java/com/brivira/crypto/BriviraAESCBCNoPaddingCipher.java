/*
 * AES in CBC mode without padding, limited to 16-byte blocks and at most 1000 of them (16000 /
 * 16), for encrypt and decrypt with an IvParameterSpec. The processBlock override turns the opmode
 * into a CBC operation and passes input, output, IV and key to Cryptography.processAESDES.
 */
package com.brivira.crypto;

import com.brivira.cfm2.CFM2Exception;
import com.brivira.cfm2.Cryptography;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class BriviraAESCBCNoPaddingCipher extends BriviraCBCBlockCipher {
    private static final int BLOCK_SIZE = 16;
    private static final int MAX_BLOCKS = 16000 / BLOCK_SIZE;

    public BriviraAESCBCNoPaddingCipher() {
        super("AES", "CBC", "NoPadding", new String[] { "NoPadding" }, new String[] { "CBC" },
                new int[] { Cipher.ENCRYPT_MODE, Cipher.DECRYPT_MODE }, new Class<?>[] { IvParameterSpec.class },
                BLOCK_SIZE, MAX_BLOCKS);
    }

    @Override
    protected void processBlock(final int opmode, final byte[] input, final byte[] output, final byte[] iv,
            final SecretKey key) throws CFM2Exception {

        // Only ENCRYPT_MODE picks the encrypt operation; any other opmode, DECRYPT_MODE included,
        // goes to AES_DECRYPT_CBC, so only the opmodes listed in the constructor should reach this
        // point.
        final Cryptography.CipherOperations operation = (opmode == Cipher.ENCRYPT_MODE)
                ? Cryptography.CipherOperations.AES_ENCRYPT_CBC : Cryptography.CipherOperations.AES_DECRYPT_CBC;

        Cryptography.processAESDES(operation, input, output, iv, key);
    }
}
