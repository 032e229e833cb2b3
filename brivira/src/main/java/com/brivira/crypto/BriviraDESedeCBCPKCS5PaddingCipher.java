/*
 * Triple-DES in CBC mode with PKCS5 padding: the constructor registers the single accepted mode
 * and padding, encrypt and decrypt opmodes, IvParameterSpec, 8-byte blocks and a 2000-block limit
 * with the CBC base class, and processBlock sends each chunk with its IV and key to the native
 * engine.
 */
package com.brivira.crypto;

import com.brivira.cfm2.CFM2Exception;
import com.brivira.cfm2.Cryptography;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class BriviraDESedeCBCPKCS5PaddingCipher extends BriviraCBCBlockCipher {
    private static final int MAX_BLOCKS = 2000;
    private static final int BLOCK_SIZE = 8;

    public BriviraDESedeCBCPKCS5PaddingCipher() {
        super("DESede", "CBC", "PKCS5Padding", new String[]{"PKCS5Padding"},
                new String[]{"CBC"}, new int[]{Cipher.ENCRYPT_MODE, Cipher.DECRYPT_MODE}, new Class[]{IvParameterSpec.class}, BLOCK_SIZE, MAX_BLOCKS);
    }

    protected void processBlock(int opmode, byte[] in, byte[] out, byte[] iv, SecretKey key) throws CFM2Exception {
        // Any opmode other than ENCRYPT_MODE selects decryption.
        Cryptography.CipherOperations op = (opmode == Cipher.ENCRYPT_MODE)
                ? Cryptography.CipherOperations.DES3_ENCRYPT_CBC :
                Cryptography.CipherOperations.DES3_DECRYPT_CBC;
        Cryptography.processAESDES(op, in, out, iv, key);
    }
}
