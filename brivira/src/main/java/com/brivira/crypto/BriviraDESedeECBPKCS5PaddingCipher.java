/*
 * Triple-DES in ECB mode with PKCS5 padding, set up like the no-padding ECB class except that
 * PKCS5Padding is the declared and only accepted padding; processBlock likewise sends each chunk
 * to the native ECB operation for the opmode, with a null IV.
 */
package com.brivira.crypto;

import com.brivira.cfm2.CFM2Exception;
import com.brivira.cfm2.Cryptography;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

public class BriviraDESedeECBPKCS5PaddingCipher extends BriviraECBBlockCipher {
    private static final int MAX_BLOCKS = 2000;
    private static final int BLOCK_SIZE = 8;

    public BriviraDESedeECBPKCS5PaddingCipher() {
        super("DESede", "ECB", "PKCS5Padding", new String[]{"PKCS5Padding"},
                new String[]{"ECB"}, new int[]{Cipher.ENCRYPT_MODE, Cipher.DECRYPT_MODE}, null, BLOCK_SIZE, MAX_BLOCKS);
    }

    protected void processBlock(int opmode, byte[] in, byte[] out, byte[] iv, SecretKey key) throws CFM2Exception {
        Cryptography.CipherOperations op = (opmode == Cipher.ENCRYPT_MODE)
                ? Cryptography.CipherOperations.DES3_ENCRYPT_ECB
                : Cryptography.CipherOperations.DES3_DECRYPT_ECB;
        Cryptography.processAESDES(op, in, out, null, key);
    }
}
