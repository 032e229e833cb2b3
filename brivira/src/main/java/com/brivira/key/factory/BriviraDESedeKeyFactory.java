/*
 * Converts DESede key specs to provider keys and back. engineGenerateSecret accepts either a
 * SecretKeySpec named DESede or a DESedeKeySpec, turns both into a SecretKeySpec and passes it to
 * the inherited engineTranslateKey. engineGetKeySpec exports an extractable BriviraDES3Key only as
 * a DESedeKeySpec.
 */
package com.brivira.key.factory;

import com.brivira.key.BriviraDES3Key;
import com.brivira.utils.MessageUtil;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A secret key factory for DESede keys using Brivira's API
 *
 */
public final class BriviraDESedeKeyFactory extends BriviraSecretKeyFactory {

    public BriviraDESedeKeyFactory() {
        super("DESede");
    }

    @Override
    protected SecretKey engineGenerateSecret(KeySpec keyspec) throws InvalidKeySpecException {
        // A null spec is rejected first so the getClass call in the final error cannot fail.
        if (keyspec == null) {
            throw new InvalidKeySpecException(MessageUtil.getError("KEY_FACTORY_WRONG_SPEC", "DESedeKeySpec", "null"));
        }

        SecretKey sk;
        if (keyspec instanceof SecretKeySpec) {
            // The name match ignores case, and the rebuilt spec below always carries "DESede".
            if (!((SecretKeySpec) keyspec).getAlgorithm().equalsIgnoreCase("DESede")) {
                throw new InvalidKeySpecException(MessageUtil.getError("KEY_FACTORY_WRONG_ALGORITHM", "DESede",
                        ((SecretKeySpec) keyspec).getAlgorithm()));
            }
            sk = new SecretKeySpec(((SecretKeySpec) keyspec).getEncoded(), "DESede");
            try {
                return engineTranslateKey(sk);
            } catch (InvalidKeyException e) {
                throw new InvalidKeySpecException(e);
            }
        } else if (keyspec instanceof DESedeKeySpec) {
            // A DESedeKeySpec holds exactly 24 key bytes, so getKey yields a triple-DES key of
            // that length.
            sk = new SecretKeySpec(((DESedeKeySpec) keyspec).getKey(), "DESede");
            try {
                return engineTranslateKey(sk);
            } catch (InvalidKeyException e) {
                // This is the same wrapping as in the SecretKeySpec branch, because the method
                // declares only InvalidKeySpecException.
                throw new InvalidKeySpecException(e);
            }
        }
        // Any other spec type ends here, and both accepted types are named in the message.
        throw new InvalidKeySpecException(MessageUtil.getError("KEY_FACTORY_WRONG_SPEC",
                "SecretKeySpec or DESedeKeySpec", keyspec.getClass().getName()));
    }

    @Override
    protected KeySpec engineGetKeySpec(SecretKey key, Class<?> keySpec) throws InvalidKeySpecException {
        if (key == null) {
            throw new InvalidKeySpecException(MessageUtil.getError("KEY_FACTORY_WRONG_KEY_TYPE",
                    BriviraDES3Key.class.getName(), "null"));
        }
        if (!(key instanceof BriviraDES3Key)) {
            throw new InvalidKeySpecException(MessageUtil.getError("KEY_FACTORY_WRONG_KEY_TYPE",
                    BriviraDES3Key.class.getName(), key.getClass().getName()));
        }

        // Export accepts only DESedeKeySpec or its supertypes, such as KeySpec, so asking for
        // SecretKeySpec.class fails here even though generation accepts that type.
        if (!keySpec.isAssignableFrom(DESedeKeySpec.class)) {
            throw new InvalidKeySpecException(MessageUtil.getError("KEY_FACTORY_WRONG_SPEC", "DESedeKeySpec",
                    keySpec.getName()));
        }
        BriviraDES3Key dk = (BriviraDES3Key) key;
        // Extractability is checked before getEncoded, so the bytes of a non-extractable key are
        // never requested.
        if (!dk.isExtractable()) {
            throw new InvalidKeySpecException(MessageUtil.getError("KEY_NOT_EXTRACTABLE"));
        }
        try {
            // DESedeKeySpec throws InvalidKeyException if the encoding is shorter than 24 bytes,
            // and copies only the first 24 if it is longer.
            return new DESedeKeySpec(key.getEncoded());
        } catch (InvalidKeyException e) {
            throw new InvalidKeySpecException(e);
        }

    }

}
