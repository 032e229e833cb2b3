/*
 * Converts AES key specs to provider keys and back: engineGenerateSecret checks that a
 * SecretKeySpec names AES and passes a rebuilt spec to the inherited engineTranslateKey, while
 * engineGetKeySpec exports the raw bytes of an extractable BriviraAESKey as a SecretKeySpec.
 */
package com.brivira.key.factory;

import com.brivira.key.BriviraAESKey;
import com.brivira.utils.MessageUtil;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * A secret key factory for AES keys using Brivira's API
 *
 */
public final class BriviraAESKeyFactory extends BriviraSecretKeyFactory {

    public BriviraAESKeyFactory() {
        super("AES");
    }

    @Override
    protected SecretKey engineGenerateSecret(KeySpec keyspec) throws InvalidKeySpecException {
        if (keyspec == null) {
            throw new InvalidKeySpecException(MessageUtil.getError("KEY_FACTORY_WRONG_SPEC", "SecretKeySpec", "null"));
        }
        if (keyspec instanceof SecretKeySpec) {
            // The name check ignores case, so a spec named "aes" or "Aes" is accepted.
            if (!((SecretKeySpec) keyspec).getAlgorithm().equalsIgnoreCase("aes")) {
                throw new InvalidKeySpecException(MessageUtil.getError("KEY_FACTORY_WRONG_ALGORITHM", "AES",
                        ((SecretKeySpec) keyspec).getAlgorithm()));
            }
            // Rebuilding the spec fixes the algorithm name to "AES", so a spec named "aes" reaches
            // translation under the canonical name.
            SecretKey sk = new SecretKeySpec(((SecretKeySpec) keyspec).getEncoded(), "AES");
            try {
                //wrap in case engineTranslateKey(sk) exception is thrown
                return engineTranslateKey(sk);
            } catch (InvalidKeyException e) {
                // engineGenerateSecret declares only InvalidKeySpecException, so the checked
                // InvalidKeyException from translation is kept as its cause.
                throw new InvalidKeySpecException(e);
            }
        }
        // Any spec that is not a SecretKeySpec ends here, and the message names its class.
        throw new InvalidKeySpecException(MessageUtil.getError("KEY_FACTORY_WRONG_SPEC", "SecretKeySpec", keyspec
                .getClass().getName()));
    }

    @Override
    protected KeySpec engineGetKeySpec(SecretKey key, Class<?> keySpec) throws InvalidKeySpecException {
        if (key == null) {
            throw new InvalidKeySpecException(MessageUtil.getError("KEY_FACTORY_WRONG_KEY_TYPE",
                    BriviraAESKey.class.getName(), "null"));
        }
        if (!(key instanceof BriviraAESKey)) {
            throw new InvalidKeySpecException(MessageUtil.getError("KEY_FACTORY_WRONG_KEY_TYPE",
                    BriviraAESKey.class.getName(), key.getClass().getName()));
        }
        // This passes when the requested class is SecretKeySpec or one of its supertypes, so
        // KeySpec.class is also accepted and gets a SecretKeySpec back.
        if (!keySpec.isAssignableFrom(SecretKeySpec.class)) {
            throw new InvalidKeySpecException(MessageUtil.getError("KEY_FACTORY_WRONG_SPEC", "SecretKeySpec",
                    keySpec.getName()));
        }
        BriviraAESKey sk = (BriviraAESKey) key;
        // Non-extractable keys are rejected before getEncoded is ever called.
        if (!sk.isExtractable()) {
            throw new InvalidKeySpecException(MessageUtil.getError("KEY_NOT_EXTRACTABLE"));
        }
        try {
            // SecretKeySpec throws IllegalArgumentException for null or empty key bytes, and the
            // catch below wraps that as InvalidKeySpecException.
            return new SecretKeySpec(key.getEncoded(), "AES");
        } catch (Exception e) {
            throw new InvalidKeySpecException(e);
        }

    }
}
