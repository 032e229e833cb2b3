/*
 * AES-GCM cipher for encryption, decryption, key wrapping and unwrapping. Initialisation validates
 * the parameter spec and fixes the tag length and 12-byte IV that later calls read. processBytes
 * checks the combined data and AAD size, widens the IV to 16 bytes, strips the trailing tag on
 * decryption or appends it on encryption, and runs the native GCM call with AAD gathered by
 * engineUpdateAAD. Wrap and unwrap go through key utility calls using the same IV and tag length.
 */
package com.brivira.crypto;

import com.brivira.cfm2.CFM2Exception;
import com.brivira.cfm2.Cryptography;
import com.brivira.cfm2.Util;
import com.brivira.crypto.parameter.BriviraUnwrapParameterSpec;
import com.brivira.key.BriviraKey;
import com.brivira.key.parameter.BriviraKeyGenAlgorithmParameterSpec;
import com.brivira.utils.MessageUtil;
import com.brivira.utils.SizeUtil;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.AEADBadTagException;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * GCM mode.
 * <p>
 * Processing modes: Encryption and Decryption
 * <p>
 * Wrap mode
 * Unwrap mode
 */
public class BriviraGCMCipher extends BriviraCipher {
    static final Logger logger = LogManager.getLogger("BriviraGCMCipher");

    /**
     * Upper bound on input plus AAD bytes for one encryption; decryption allows tagLen more so
     * that the appended tag fits.
     */
    private static final int MAX_GCM_INPUT_SIZE = 16000;


    /**
     * Tag length in bytes, not bits: the spec's bit length divided by 8, so 16 for a 128-bit tag.
     */
    private int tagLen;

    public BriviraGCMCipher() {
        super("AES", "GCM", "NoPadding",
                new String[]{"NoPadding"},
                new String[]{"GCM"},
                new int[]{Cipher.ENCRYPT_MODE, Cipher.DECRYPT_MODE, Cipher.WRAP_MODE, Cipher.UNWRAP_MODE},
                new Class[]{GCMParameterSpec.class, BriviraUnwrapParameterSpec.class},
                1, -1, 1, -1);
    }

    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec paramSpec, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        checkAndSetParameterSpec(opmode, paramSpec);
        initialize(opmode, key);
    }

    protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
        try {
            // Without a spec only encryption and wrapping can start; the checked parameter
            // exception is rethrown unchecked because this overload cannot declare it, so
            // DECRYPT_MODE here ends in IllegalStateException.
            checkAndSetParameterSpec(opmode, null);
            initialize(opmode, key);
        } catch (InvalidAlgorithmParameterException e) {
            throw new IllegalStateException(e);
        }
    }

    private void checkAndSetParameterSpec(int opmode, AlgorithmParameterSpec paramSpec)
            throws InvalidAlgorithmParameterException {

        // Null is allowed and handled below; any object other than the two accepted spec types is
        // rejected before the mode checks.
        if (paramSpec != null &&
                !(paramSpec instanceof GCMParameterSpec) &&
                !(paramSpec instanceof BriviraUnwrapParameterSpec))
            throw new InvalidAlgorithmParameterException("CIPHER_SPEC_WRONG_TYPE");

        // The order is important for binarySearch
        int[] supportedTagLengths = new int[]{64, 96, 128};

        if (paramSpec == null) {
            if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE)
                throw new InvalidAlgorithmParameterException(MessageUtil.getError("GCM_NOT_INITIALIZED"));

            if (opmode != Cipher.ENCRYPT_MODE && opmode != Cipher.WRAP_MODE)
                throw new IllegalStateException(MessageUtil.getError("GCM_WRONG_MODE"));

            // Default spec: a new 12-byte IV array with a 128-bit tag, so tagLen becomes 16 bytes.
            byte[] iv = new byte[12];
            GCMParameterSpec paramSpecTmp = new GCMParameterSpec(128, iv);
            tagLen = 16;
            setCurrentIv(iv, true);
            setSpec(paramSpecTmp);
        } else if (paramSpec instanceof GCMParameterSpec) {
            GCMParameterSpec param = (GCMParameterSpec) paramSpec;
            // Only 12-byte IVs are accepted; processBytes later widens the IV to 16 bytes.
            if (param.getIV().length != 12) {
                throw new InvalidAlgorithmParameterException(MessageUtil.getError("GCM_WRONG_IV_SIZE"));
            }
            int tagLenBits = param.getTLen();
            // binarySearch needs the ascending array above: 96 is found at index 1, while 100
            // returns a negative insertion point and is rejected.
            if (Arrays.binarySearch(supportedTagLengths, tagLenBits) < 0) {
                logger.error("Unsupported tag len {}", tagLenBits);
                throw new InvalidAlgorithmParameterException(MessageUtil.getError("GCM_WRONG_TLEN"));
            }
            tagLen = param.getTLen() / 8;
            setCurrentIv(param.getIV(), true);
            setSpec(param);
        } else {
            BriviraUnwrapParameterSpec param = (BriviraUnwrapParameterSpec) paramSpec;
            if (param.getIV().length != 12) {
                throw new InvalidAlgorithmParameterException(MessageUtil.getError("GCM_WRONG_IV_SIZE"));
            }
            int tagLenBits = param.getTLen();
            if (Arrays.binarySearch(supportedTagLengths, tagLenBits) < 0) {
                logger.error("Unsupported tag len {}", tagLenBits);
                throw new InvalidAlgorithmParameterException(MessageUtil.getError("GCM_WRONG_TLEN"));
            }
            tagLen = param.getTLen() / 8;
            setCurrentIv(param.getIV(), true);
            setSpec(param);
        }
    }

    /**
     * Encrypts or decrypts one complete input with the oldest buffered AAD, returning ciphertext
     * with the tag appended or plaintext without it; missing AAD is treated as empty.
     */
    protected byte[] processBytes(byte[] in, boolean isFinal) throws BadPaddingException, IllegalBlockSizeException {
        byte[] out;
        try {
            byte[] aad = getAadBuffer().getOldestBytes();
            if (aad == null) {
                aad = new byte[0];
            }
            // On decryption the input still carries the tag, so with a 16-byte tag input plus AAD
            // may reach 16016 bytes, against 16000 for encryption.
            int maxInput = getOpmode() == Cipher.ENCRYPT_MODE ? MAX_GCM_INPUT_SIZE : MAX_GCM_INPUT_SIZE + tagLen;
            SizeUtil.checkInputSize(this.getClass().getName() + ":Input + AAD Size", in.length + aad.length, maxInput);
            int outputSize = engineGetOutputSize(in.length);
            out = new byte[outputSize];
            byte[] aadTagOut = new byte[tagLen];
            byte[] aadTag = new byte[tagLen];

            byte[] iv = getCurrentIv();
            // The native call takes a 16-byte IV: a 12-byte IV is copied into a new 16-byte array,
            // and bytes 12 to 15 are then zeroed in either case.
            if (iv.length == 12) {
                byte[] tmp = new byte[16];
                System.arraycopy(iv, 0, tmp, 0, iv.length);
                iv = tmp;
            }
            Arrays.fill(iv, 12, 16, (byte) 0);
            // The last tagLen bytes are the tag: a 48-byte input with a 16-byte tag yields 32
            // ciphertext bytes and a separate 16-byte tag.
            if (getOpmode() == Cipher.DECRYPT_MODE) {
                // For Decryption process MUST remove the TAG from input
                byte[] tmp = new byte[in.length - aadTag.length];
                System.arraycopy(in, 0, tmp, 0, tmp.length);
                System.arraycopy(in, in.length - aadTag.length, aadTag, 0, aadTag.length);
                in = tmp;
            }
            try {
                // Any native failure, a tag mismatch included, surfaces as AEADBadTagException
                // carrying the native message.
                Cryptography.processAESGCM(getOpmode(), in, out, aad, aadTag, aadTagOut, iv, (SecretKey) getKey());
            } catch (CFM2Exception e) {
                logger.catching(e);
                throw new AEADBadTagException(e.getMessage());
            }
            // The tag fills the last tagLen bytes of the output, which engineGetOutputSize sized
            // with room for it; the first 12 IV bytes are then stored as the current IV without
            // resetting the engine IV.
            if (getOpmode() == Cipher.ENCRYPT_MODE) {
                System.arraycopy(aadTagOut, 0, out, out.length - aadTagOut.length, aadTagOut.length);
                byte[] tmp = new byte[12];
                System.arraycopy(iv, 0, tmp, 0, tmp.length);
                iv = tmp;
                setCurrentIv(iv, false);
            }
        } finally {
            // After a decryption that leaves the data buffer empty, the current IV is set again
            // with the reset flag, whether or not the call succeeded.
            if (getOpmode() == Cipher.DECRYPT_MODE && getBuffer().getSize() == 0) {
                setCurrentIv(engineGetIV(), true);
            }
        }
        return out;
    }

    protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
            throws InvalidKeyException, NoSuchAlgorithmException {
        validateWrappedKey(wrappedKey);
        BriviraKey briviraKey = (BriviraKey) getKey();
        try {
            AlgorithmParameterSpec spec = getSpec();
            // An unwrap spec given at init supplies label, extractable and persistent attributes
            // for the unwrapped key; with any other spec none are passed.
            BriviraKeyGenAlgorithmParameterSpec keySpec = null;
            if (spec instanceof BriviraUnwrapParameterSpec) {
                BriviraUnwrapParameterSpec unwrapSpec = (BriviraUnwrapParameterSpec) spec;
                keySpec = new BriviraKeyGenAlgorithmParameterSpec(unwrapSpec.getLabel(), unwrapSpec.isExtractable(), unwrapSpec.isPersistant());
            }
            // Uses the current IV and the tag length converted back to bits, so 16 bytes gives
            // 128.
            return Util.aesGcmUnwrapKey(briviraKey, wrappedKey, wrappedKeyAlgorithm, wrappedKeyType, keySpec, "aesgcmwrapnopadding", getCurrentIv(), tagLen * 8);
        } catch (CFM2Exception e) {
            throw new InvalidKeyException(e);
        }
    }


    protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
        BriviraKey wkey = (BriviraKey) getKey();
        if (!(key instanceof BriviraKey)) {
            throw new InvalidKeyException(MessageUtil.getError("NOT_A_BRIVIRA_KEY"));
        }
        try {
            // A new 12-byte array goes to the wrap call and is afterwards recorded as the current
            // IV without resetting the engine IV.
            byte[] iv = new byte[12];
            byte[] ret = Util.aesGcmWrapKey(wkey, (BriviraKey) key, iv, "aesgcmwrapnopadding", tagLen * 8);
            setCurrentIv(iv, false);
            return ret;
        } catch (CFM2Exception e) {
            throw new InvalidKeyException(e);
        }
    }

    protected int engineGetOutputSize(int inputLen) {

        // Output length is the buffer's padded size for inputLen, plus the tag when encrypting or
        // minus it when decrypting: a padded size of 20 with a 16-byte tag gives 36 or 4; wrap and
        // unwrap modes leave it unchanged.
        int outputSize = getBuffer().getPaddedSize(inputLen);
        if (getOpmode() == Cipher.ENCRYPT_MODE)
            outputSize += tagLen; // Add Integrity protection tag size
        else if (getOpmode() == Cipher.DECRYPT_MODE) {
            if (outputSize < tagLen)
                throw new IllegalStateException(MessageUtil.getError("GCM_BAD_CIPHER"));
            outputSize -= tagLen;       // Remove integrity protection tag size
        }
        return outputSize;
    }

    @Override
    protected byte[] engineGetIV() {
        return getCurrentIv();
    }

    @Override
    protected void engineUpdateAAD(byte[] inInput, int inOffset, int inLen) {
        logger.traceEntry("LogId {} inputOffset {} inputLen {} ", getLogId(), inOffset, inLen);
        // AAD is buffered with updateBuffer's last argument set to true; processBytes later takes
        // it from getAadBuffer.
        updateBuffer(inInput, inOffset, inLen, true);
    }

}
