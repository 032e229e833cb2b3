/*
 * AES key wrapping without padding, usable only in WRAP_MODE and UNWRAP_MODE, with an 8-byte IV
 * from an IvParameterSpec or a BriviraUnwrapParameterSpec. setSpec checks the IV length before
 * storing the spec. setCurrentIv falls back to a fixed default when given no IV. engineWrap and
 * engineUnwrap pass the init key, the current IV and the mechanism name "aeswrapnopadding" to
 * Util, and any CFM2Exception comes back as an InvalidKeyException. Per-block processing is not
 * used.
 */
package com.brivira.crypto;

import com.brivira.cfm2.CFM2Exception;
import com.brivira.cfm2.Util;
import com.brivira.crypto.parameter.BriviraUnwrapParameterSpec;
import com.brivira.key.BriviraKey;
import com.brivira.key.parameter.BriviraKeyGenAlgorithmParameterSpec;
import com.brivira.utils.MessageUtil;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class BriviraAESWrapECBNoPaddingCipher extends BriviraECBBlockCipher {

    private static final int BLOCK_SIZE = 16;
    private static final int MAX_BLOCKS = 16000 / BLOCK_SIZE;

    public BriviraAESWrapECBNoPaddingCipher() {
        super("AESWrap", "ECB", "NoPadding", new String[] { "NoPadding" }, new String[] { "ECB" },
                new int[] { Cipher.WRAP_MODE, Cipher.UNWRAP_MODE },
                new Class<?>[] { IvParameterSpec.class, BriviraUnwrapParameterSpec.class }, BLOCK_SIZE, MAX_BLOCKS);
    }

    @Override
    protected void setCurrentIv(final byte[] iv, final boolean resetEngineIv) {
        // A null IV selects the default. Any other IV is cloned, so changes the caller later makes
        // to its array cannot alter the stored IV.
        if (iv == null) {
            // Fall back to the default wrap IV
            byte[] t = { (byte) 0xA6, (byte) 0xA6, (byte) 0xA6, (byte) 0xA6, (byte) 0xA6, (byte) 0xA6, (byte) 0xA6,
                    (byte) 0xA6 };
            current_iv = t.clone();

            // Only when resetEngineIv is true does the engine IV change as well; otherwise only
            // current_iv, the value used by wrap and unwrap, is replaced.
            if (resetEngineIv) {
                engineIv = t.clone();
            }
        } else {
            current_iv = iv.clone();

            if (resetEngineIv) {
                engineIv = iv.clone();
            }
        }
    }

    @Override
    protected Key engineUnwrap(final byte[] wrappedKey, final String wrappedKeyAlgorithm, final int wrappedKeyType)
            throws InvalidKeyException, NoSuchAlgorithmException {
        // The wrapped bytes are checked before any cast or device call.
        validateWrappedKey(wrappedKey);

        Key key = null;

        // The init key must be a BriviraKey, or this cast throws ClassCastException.
        final BriviraKey briviraKey = (BriviraKey) this.getKey();
        try {
            final AlgorithmParameterSpec spec = this.getSpec();
            BriviraKeyGenAlgorithmParameterSpec keyGenSpec = null;

            // Only a BriviraUnwrapParameterSpec yields key-generation settings (label,
            // extractable, persistent). With an IvParameterSpec or no spec, null is passed and
            // Util decides the attributes of the unwrapped key.
            if (spec instanceof BriviraUnwrapParameterSpec) {
                final BriviraUnwrapParameterSpec unwrapSpec = (BriviraUnwrapParameterSpec) spec;
                keyGenSpec = new BriviraKeyGenAlgorithmParameterSpec(unwrapSpec.getLabel(), unwrapSpec.isExtractable(),
                        unwrapSpec.isPersistant());
            }

            // The IV comes from getCurrentIv, so it is the spec's IV or the default set in
            // setCurrentIv.
            key = Util.aesUnwrapKey(briviraKey, wrappedKey, wrappedKeyAlgorithm, wrappedKeyType, keyGenSpec,
                    "aeswrapnopadding", this.getCurrentIv());
        } catch (final CFM2Exception e) {
            throw new InvalidKeyException(e);
        }

        return key;
    }

    @Override
    protected byte[] engineWrap(final Key key) throws IllegalBlockSizeException, InvalidKeyException {
        final BriviraKey wkey = (BriviraKey) this.getKey();

        // Only BriviraKey instances can be wrapped, and only AES, DESede or generic secret keys.
        // Any other algorithm is rejected.
        if (!(key instanceof BriviraKey)) {
            throw new InvalidKeyException(MessageUtil.getError("NOT_A_BRIVIRA_KEY"));
        } else if (key.getAlgorithm().equalsIgnoreCase("aes") || key.getAlgorithm().equalsIgnoreCase("desede")
                || key.getAlgorithm().equalsIgnoreCase("genericsecret")) {
            try {
                // The init key is the wrapping key and the argument is the key being wrapped; both
                // must be BriviraKey instances.
                return Util.aesWrapKey(wkey, (BriviraKey) key, this.getCurrentIv(), "aeswrapnopadding");
            } catch (final CFM2Exception e) {
                throw new InvalidKeyException(e);
            }
        } else {
            throw new InvalidKeyException(MessageUtil.getError("UNSUPPORTED_RSA_WRAP_KEY_ALGORITHM"));
        }
    }

    @Override
    protected void processBlock(final int opmode, final byte[] input, final byte[] output, final byte[] iv_unused, final SecretKey key) throws CFM2Exception {
        // intentionally unimplemented 
    }

    @Override
    protected int getIVSize() {
        // Both IV checks in setSpec compare against this 8-byte size.
        return 8;
    };

    // Validates the IV length of the given spec before storing it
    @Override
    protected void setSpec(final AlgorithmParameterSpec spec) throws InvalidAlgorithmParameterException {
        // For example, a 16-byte IvParameterSpec is rejected with CIPHER_WRONG_IV_SIZE and the
        // stored spec stays as it was.
        if (spec instanceof IvParameterSpec) {
            final IvParameterSpec is = (IvParameterSpec) spec;
            if (is.getIV().length != getIVSize()) {
                throw new InvalidAlgorithmParameterException(
                        MessageUtil.getError("CIPHER_WRONG_IV_SIZE", getIVSize()));
            }
        } else if (spec instanceof BriviraUnwrapParameterSpec) {
            // A BriviraUnwrapParameterSpec may omit its IV, and then no length check is made.
            if (((BriviraUnwrapParameterSpec) spec).getIV() != null) {
                if (((BriviraUnwrapParameterSpec) spec).getIV().length != getIVSize()) {
                    throw new InvalidAlgorithmParameterException(
                            MessageUtil.getError("CIPHER_WRONG_IV_SIZE", getIVSize()));
                }
            }
        }

        // A spec of any other type, or null, is stored without checks.
        this.spec = spec;
    }
}
