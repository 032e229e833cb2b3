/*
 * Triple DES in CBC mode without padding: processBlock maps the cipher mode to a DES3 CBC hardware
 * operation and sends each chunk to processAESDES.
 */
package com.brivira.crypto;

import com.brivira.cfm2.CFM2Exception;
import com.brivira.cfm2.Cryptography;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class BriviraDESedeCBCNoPaddingCipher extends BriviraCBCBlockCipher {
    /**
     * DESede blocks are 8 bytes, half the AES block, so the same 16000-byte limit per call allows
     * twice as many blocks.
     */
    private static final int BLOCK_SIZE = 8;
    /**
     * 16000 / 8 = 2000 blocks per call.
     */
    private static final int MAX_BLOCKS = 16000 / BLOCK_SIZE;

    public BriviraDESedeCBCNoPaddingCipher() {
        // Only IvParameterSpec is declared as a parameter type, and only encrypt and decrypt as
        // modes.
        super("DESede", "CBC", "NoPadding", new String[] { "NoPadding" }, new String[] { "CBC" },
                new int[] { Cipher.ENCRYPT_MODE, Cipher.DECRYPT_MODE }, new Class<?>[] { IvParameterSpec.class },
                BLOCK_SIZE, MAX_BLOCKS);
    }

    @Override
    protected void processBlock(final int opmode, final byte[] input, final byte[] output, final byte[] iv,
            final SecretKey key) throws CFM2Exception {

        // Any opmode other than ENCRYPT_MODE decrypts. The IV passed in is the one the CBC base
        // class chains between calls.
        final Cryptography.CipherOperations operation = (opmode == Cipher.ENCRYPT_MODE)
                ? Cryptography.CipherOperations.DES3_ENCRYPT_CBC : Cryptography.CipherOperations.DES3_DECRYPT_CBC;

        // The result is written into the supplied output array rather than returned.
        Cryptography.processAESDES(operation, input, output, iv, key);
    }
}
