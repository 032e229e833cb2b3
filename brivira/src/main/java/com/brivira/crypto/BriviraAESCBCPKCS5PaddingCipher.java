/*
 * AES in CBC mode declared with PKCS5Padding, 16-byte blocks and at most 1000 of them (16000 /
 * 16), for encrypt and decrypt with an IvParameterSpec. Apart from the padding names passed to
 * super, it matches the NoPadding CBC cipher, and processBlock runs the same device call.
 */
package com.brivira.crypto;

import com.brivira.cfm2.CFM2Exception;
import com.brivira.cfm2.Cryptography;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class BriviraAESCBCPKCS5PaddingCipher extends BriviraCBCBlockCipher {
    private static final int BLOCK_SIZE = 16;
    private static final int MAX_BLOCKS = 16000 / BLOCK_SIZE;

    public BriviraAESCBCPKCS5PaddingCipher() {
        super("AES", "CBC", "PKCS5Padding", new String[] { "PKCS5Padding" }, new String[] { "CBC" },
                new int[] { Cipher.ENCRYPT_MODE, Cipher.DECRYPT_MODE }, new Class<?>[] { IvParameterSpec.class },
                BLOCK_SIZE, MAX_BLOCKS);
    }

    @Override
    protected void processBlock(final int opmode, final byte[] input, final byte[] output, final byte[] iv,
            final SecretKey key) throws CFM2Exception {

        // ENCRYPT_MODE selects AES_ENCRYPT_CBC and any other opmode selects AES_DECRYPT_CBC; the
        // same operation is used whatever padding this class declares.
        final Cryptography.CipherOperations operation = (opmode == Cipher.ENCRYPT_MODE)
                ? Cryptography.CipherOperations.AES_ENCRYPT_CBC : Cryptography.CipherOperations.AES_DECRYPT_CBC;

        Cryptography.processAESDES(operation, input, output, iv, key);
    }
}
