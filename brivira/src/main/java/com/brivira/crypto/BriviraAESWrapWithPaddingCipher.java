/*
 * AES key wrapping with zero padding, usable only in WRAP_MODE and UNWRAP_MODE, with
 * BriviraUnwrapParameterSpec as the only spec type and empty mode and padding names. The IV is
 * always a fixed 4-byte value set in setCurrentIv. engineWrap and engineUnwrap call Util with the
 * mechanism "aeswrapwithzeropadding" and a null IV, and any CFM2Exception is rethrown as an
 * InvalidKeyException.
 */
package com.brivira.crypto;

import com.brivira.cfm2.CFM2Exception;
import com.brivira.cfm2.Util;
import com.brivira.crypto.parameter.BriviraUnwrapParameterSpec;
import com.brivira.key.BriviraAESKey;
import com.brivira.key.BriviraKey;
import com.brivira.key.parameter.BriviraKeyGenAlgorithmParameterSpec;
import com.brivira.utils.MessageUtil;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;

public class BriviraAESWrapWithPaddingCipher extends BriviraECBBlockCipher {

    private static final int BLOCK_SIZE = 16;
    private static final int MAX_BLOCKS = 16000 / BLOCK_SIZE;

    public BriviraAESWrapWithPaddingCipher() {
        // Empty strings serve as the default and only supported mode and padding.
        super("AESWrap", "", "", new String[] { "" }, new String[] { "" },
                new int[] { Cipher.WRAP_MODE, Cipher.UNWRAP_MODE }, new Class<?>[] { BriviraUnwrapParameterSpec.class },
                BLOCK_SIZE, MAX_BLOCKS);
    }

    @Override
    protected void setCurrentIv(final byte[] iv, final boolean resetEngineIv) {
        // A fixed IV is always used, regardless of the given one
        byte[] t = { (byte) 0xA6, (byte) 0x59, (byte) 0x59, (byte) 0xA6 };
        // A fresh clone is stored on each call, so no caller array is shared, and getIVSize
        // returns the same length of 4.
        current_iv = t.clone();
        if (resetEngineIv) {
            engineIv = t.clone();
        }
    }

    @Override
    protected Key engineUnwrap(final byte[] wrappedKey, final String wrappedKeyAlgorithm, final int wrappedKeyType)
            throws InvalidKeyException, NoSuchAlgorithmException {
        validateWrappedKey(wrappedKey);

        Key key = null;

        final BriviraKey briviraKey = (BriviraKey) this.getKey();
        try {
            final AlgorithmParameterSpec spec = this.getSpec();
            BriviraKeyGenAlgorithmParameterSpec keyGenSpec = null;

            // A BriviraUnwrapParameterSpec supplies the label and the extractable and persistent
            // flags for the new key; with no such spec, null is passed.
            if (spec instanceof BriviraUnwrapParameterSpec) {
                final BriviraUnwrapParameterSpec unwrapSpec = (BriviraUnwrapParameterSpec) spec;
                keyGenSpec = new BriviraKeyGenAlgorithmParameterSpec(unwrapSpec.getLabel(), unwrapSpec.isExtractable(),
                        unwrapSpec.isPersistant());
            }

            // The IV argument is null here, unlike the NoPadding wrap ciphers, which pass
            // getCurrentIv.
            key = Util.aesUnwrapKey(briviraKey, wrappedKey, wrappedKeyAlgorithm, wrappedKeyType, keyGenSpec,
                    "aeswrapwithzeropadding", null);
        } catch (final CFM2Exception e) {
            throw new InvalidKeyException(e);
        }

        return key;
    }

    @Override
    protected byte[] engineWrap(final Key key) throws IllegalBlockSizeException, InvalidKeyException {
        final BriviraKey wkey = (BriviraKey) this.getKey();

        // Any BriviraKey is accepted whatever its algorithm, unlike the NoPadding wrap ciphers. The
        // wrapping key must be a BriviraAESKey or the cast fails.
        if (!(key instanceof BriviraKey)) {
            throw new InvalidKeyException(MessageUtil.getError("NOT_A_BRIVIRA_KEY"));
        }

        try {
            // The IV is again null, so the fixed value in current_iv is not passed to Util.
            return Util.aesWrapKey((BriviraAESKey) wkey, (BriviraKey) key, null, "aeswrapwithzeropadding");
        } catch (final CFM2Exception e) {
            throw new InvalidKeyException(e);
        }

    }

    @Override
    protected void processBlock(final int opmode, final byte[] input, final byte[] output, final byte[] iv_unused, final SecretKey key) throws CFM2Exception {
    		// intentionally unimplemented because we override everything 
    }
    
    @Override
    protected int getIVSize() {
        // This size matches the 4-byte array that setCurrentIv always stores.
        return 4;
    };
}
