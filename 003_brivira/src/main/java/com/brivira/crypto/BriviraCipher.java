package com.brivira.crypto;

import com.brivira.cfm2.CFM2Exception;
import com.brivira.cfm2.ImportKey;
import com.brivira.crypto.parameter.BriviraUnwrapParameterSpec;
import com.brivira.key.BriviraKey;
import com.brivira.utils.BlockCipherBuffer;
import com.brivira.utils.CryptoId;
import com.brivira.utils.MessageUtil;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;
import java.util.HashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

abstract class BriviraCipher extends CipherSpi {

    private static final Logger logger = LogManager.getLogger("BriviraCipher");

    private int opmode;

    private Key key;

    private String mode;

    private String padding;

    private BlockCipherBuffer buffer;

    private int maxBlocks;

    private int blockSize;

    private BlockCipherBuffer aadBuffer;

    private int aadBlockSize;

    private int aadMaxBlocks;

    private String[] supportedPaddings;

    private String[] supportedModes;

    private int[] supportedOpmodes;

    private Class<?>[] supportedAlgorithmSpecs;

    protected byte[] current_iv;

    protected byte[] engineIv;

    String algorithm;

    protected AlgorithmParameterSpec spec;

    private int logId;

    protected BriviraCipher(final String algorithm, final String mode, final String padding,
            final String supportedPaddings[], final String supportedModes[],
            final int supportedOpmodes[], final Class<?> specType[], final int blockSize,
            final int maxBlocks) {
        // Without AAD sizes, the AAD buffer is built with block size and maximum 0.
        constructor(algorithm, mode, padding, supportedPaddings, supportedModes, supportedOpmodes,
                specType, blockSize, maxBlocks, 0, 0);
    }

    protected BriviraCipher(final String algorithm, final String mode, final String padding,
            final String supportedPaddings[], final String supportedModes[],
            final int supportedOpmodes[], final Class<?> specType[], final int blockSize,
            final int maxBlocks, final int aadBlockSize, final int aadMaxBlocks) {
        constructor(algorithm, mode, padding, supportedPaddings, supportedModes, supportedOpmodes,
                specType, blockSize, maxBlocks, aadBlockSize, aadMaxBlocks);
    }

    /**
     * isLast is true only for calls from engineDoFinal. A null return is treated as a bug there.
     */
    protected abstract byte[] processBytes(byte[] buffered, boolean isLast) throws CFM2Exception,
            BadPaddingException, IllegalBlockSizeException;

    @Override
    protected byte[] engineDoFinal(final byte[] input, final int inputOffset, final int inputLen)
            throws IllegalBlockSizeException, BadPaddingException {
        logger.traceEntry("LogId {} inputOffset {} inputLen {} ", getLogId(), inputOffset,
                inputLen);
        int outputSize = 0;
        outputSize = getChunkOutputSize(input, inputOffset, inputLen, false, false);
        byte[] data = new byte[outputSize];
        int dataOffset = 0;
        // buffer.update hands back a full chunk only once the buffer reaches its maximum,
        // otherwise null. On null the partial remainder is taken instead, and with nothing
        // buffered an empty array is used. This way the loop below always calls processBytes at
        // least once, so padding and the final step run even for zero input.
        byte[] tmp = this.buffer.update(input, inputOffset, inputLen);
        if (tmp == null) {
            tmp = this.buffer.getOldestBytes();
            if (tmp == null) {
                tmp = new byte[0];
            }
        }
        do {
            try {
                // An empty buffer means tmp is the last chunk, so padding is applied only to that
                // chunk. Every chunk in this loop, not just the last, goes to processBytes with
                // isLast set to true.
                if (getOpmode() == Cipher.ENCRYPT_MODE && buffer.getSize() == 0) {
                    tmp = padBytes(tmp);
                    // Padding can make the last chunk longer than the engineGetOutputSize
                    // estimate. In that case data is replaced by a larger array that keeps the
                    // dataOffset bytes already written.
                    int remaining = data.length - dataOffset;
                    int needed = dataOffset + tmp.length;
                    if (needed > remaining) {
                        byte[] bigBuffer = new byte[needed];
                        System.arraycopy(data, 0, bigBuffer, 0, dataOffset);
                        data = bigBuffer;
                    }
                }

                logger.trace("LogId {} Mode {} doFinal processing {} bytes, buffer remaining {}",
                        getLogId(), getOpmode() == Cipher.ENCRYPT_MODE ? "Encrypt" : "Decrypt",
                        tmp.length, this.buffer.getSize());
                byte[] processedBytes = processBytes(tmp, true);
                if (processedBytes == null) {
                    throw new RuntimeException("BUG: Process bytes returned null");
                }
                // Unpadding applies only to the last decrypted chunk, because only it can carry
                // padding bytes.
                if (this.getOpmode() == Cipher.DECRYPT_MODE && this.buffer.getSize() == 0) {
                    processedBytes = unpadBytes(processedBytes);
                }
                System.arraycopy(processedBytes, 0, data, dataOffset, processedBytes.length);

                dataOffset += processedBytes.length;
            } catch (CFM2Exception e) {
                logger.catching(e);
                throw new RuntimeException("exception in native call : " + e.getMessage(), e);
            }
        } while ((tmp = buffer.getOldestBytes()) != null);
        // Unpadding can make the result shorter than the estimate, so the array is cut to the
        // bytes actually written. For example, an estimate of 32 with 5 padding bytes removed
        // gives 27.
        if (dataOffset < data.length) {
            byte[] shortBuf = new byte[dataOffset];
            System.arraycopy(data, 0, shortBuf, 0, dataOffset);
            data = shortBuf;
        }
        // current_iv goes back to the engine IV, so the next operation starts from the IV set at
        // init. If engineIv is null, setCurrentIv makes a random one and stores it as the engine
        // IV.
        setCurrentIv(engineGetIV(), false);
        return data;
    }

    /**
     * Identity by default. It is called only on the last decrypted chunk.
     */
    protected byte[] unpadBytes(final byte[] bp) throws BadPaddingException {
        return bp;
    }

    /**
     * Identity by default. It is called only on the last chunk in encrypt mode.
     */
    protected byte[] padBytes(final byte[] tmp) throws IllegalBlockSizeException {
        return tmp;
    }

    @Override
    protected int engineDoFinal(final byte[] input, final int inputOffset, final int inputLen,
            final byte[] output, final int outputOffset)
            throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
        logger.traceEntry("LogId {} inputOffset {} inputLen {} outputOffset {}", getLogId(),
                inputOffset, inputLen, outputOffset);
        int written = 0;

        // A too-short output array is rejected before engineDoFinal consumes buffered input. A
        // larger result than estimated is only caught afterwards.
        final int outputSize =
                checkInputOutput(input, inputOffset, inputLen, output, outputOffset, false, false);
        byte[] tmp = engineDoFinal(input, inputOffset, inputLen);

        if (tmp != null) {

            if (tmp.length > outputSize)
                throw new ShortBufferException(MessageUtil.getError("SHORT_BUFFER", tmp.length,
                        outputSize));

            logger.trace("LogId {} copying {} bytes to offset {} outputsize {}", getLogId(),
                    tmp.length, outputOffset, output.length);

            System.arraycopy(tmp, 0, output, outputOffset, tmp.length);

            written = tmp.length;
        }

        return written;
    }

    @Override
    protected int engineGetBlockSize() {
        return getBlockSize();
    }

    @Override
    protected byte[] engineGetIV() {
        // A copy is returned so callers cannot change the stored IV.
        return (engineIv == null) ? null : engineIv.clone();
    }

    @Override
    protected abstract int engineGetOutputSize(int inputLen);

    @Override
    protected AlgorithmParameters engineGetParameters() {
        // No parameters object is produced, so callers get the IV from engineGetIV.
        return null;
    }

    /**
     * Maps the lower-cased cipher algorithm to the key algorithm it needs, and wrap variants need
     * the base key type. An algorithm missing from this map rejects every key.
     */
    private static HashMap<String, String> algo_keys = new HashMap<>();
    static {
        algo_keys.put("aes", "aes");
        algo_keys.put("rsa", "rsa");
        algo_keys.put("ec", "ec");
        algo_keys.put("aeswrap", "aes");
        algo_keys.put("aeswrapwithpad", "aes");
        algo_keys.put("desede", "desede");
        algo_keys.put("desedewrap", "desede");
        algo_keys.put("rsaaeswrap", "rsa");
    }

    protected void initialize(final int opmode, final Key key) throws InvalidKeyException {
        // Keys that are not BriviraKey are imported before the algorithm check, so an import
        // failure is reported first.
        final Key imported = importKey(key);
        final String algo = getAlgorithm().toLowerCase();
        final String keyalgoexpected = BriviraCipher.algo_keys.getOrDefault(algo, null);
        // The key's algorithm is checked on the key as passed, not on the imported key used in the
        // message.
        final String keyalgo = key.getAlgorithm();
        if (keyalgoexpected == null || !keyalgoexpected.equalsIgnoreCase(keyalgo)) {
            logger.error("LogId {} Expected {} got {}", getLogId(), getAlgorithm(),
                    imported.getAlgorithm());
            throw new InvalidKeyException(MessageUtil.getError("UNSUPPORTED_KEY_TYPE")
                    + String.format("Expected %s got %s", getAlgorithm(), imported.getAlgorithm()));
        }

        // The key and opmode are set before reset() because reset rebuilds the buffers and takes
        // the IV from spec. For that reason checkAndSetParameterSpec must run before initialize.
        setKey(imported);
        setOpmode(opmode);
        reset();
    }

    @Override
    protected void engineInit(final int opmode, final Key key, final SecureRandom rand)
            throws InvalidKeyException {

        setLogId(CryptoId.getId());

        logger.traceEntry("LogId {} opmode {} ", getLogId(), opmode);
        try {
            checkAndSetParameterSpec(opmode, null);
            initialize(opmode, key);
        } catch (InvalidAlgorithmParameterException e) {
            // This overload cannot declare InvalidAlgorithmParameterException, so spec failures,
            // such as decrypting without an IV, arrive as InvalidKeyException.
            throw new InvalidKeyException(e);
        }
    }

    protected Key importKey(final Key key) throws InvalidKeyException {
        Key k = key;
        if (!(key instanceof BriviraKey)) {
            k = ImportKey.implicitImportKey(key, null);
        }
        return k;
    }

    private boolean validSpec(final AlgorithmParameterSpec spec) {
        for (Class<?> c : supportedAlgorithmSpecs) {
            if (c.isInstance(spec)) {
                return true;
            }
        }
        return false;
    }

    private boolean validMode(final int opMode) {

        for (int op : this.supportedOpmodes) {
            if (op == opMode) {
                return true;
            }
        }
        return false;
    }

    private String getSupportedSpecNames() {
        /* return supported spec names */
        StringBuilder sb = new StringBuilder();
        int i = 0;
        for (Class<?> c : supportedAlgorithmSpecs) {
            if (i++ != 0) {
                sb.append(" or ");
            }
            sb.append(c.getCanonicalName());
        }
        return sb.toString();
    }

    @Override
    protected void engineInit(final int opmode, final Key key, final AlgorithmParameterSpec spec,
            final SecureRandom rand) throws InvalidKeyException, InvalidAlgorithmParameterException {

        setLogId(CryptoId.getId());
        logger.traceEntry("LogId {} opmode {} ", getLogId(), opmode);

        checkAndSetParameterSpec(opmode, spec);

        initialize(opmode, key);
    }

    private void checkAndSetParameterSpec(final int opmode, final AlgorithmParameterSpec paramSpec)
            throws InvalidAlgorithmParameterException {

        // With a non-empty list, the spec must be an instance of one listed class. A null list
        // rejects every spec, and an empty list accepts any spec.
        if (paramSpec != null && supportedAlgorithmSpecs != null
                && supportedAlgorithmSpecs.length != 0 && !validSpec(paramSpec)) {
            throw new InvalidAlgorithmParameterException(MessageUtil.getError(
                    "CIPHER_SPEC_WRONG_TYPE", getSupportedSpecNames()));
        }
        if (paramSpec != null && supportedAlgorithmSpecs == null) {
            throw new InvalidAlgorithmParameterException(
                    MessageUtil.getError("CIPHER_SPEC_NOT_SUPPORTED"));
        }

        // An opmode that is not listed raises an unchecked UnsupportedOperationException, not
        // InvalidKeyException.
        if (!validMode(opmode)) {
            throw new UnsupportedOperationException(MessageUtil.getError(
                    "INVALID_OPMODE", modeToString(opmode)));

        }
        // Decryption needs an IV, so decrypting without a spec is refused whenever spec types are
        // listed, except for RSA. A null spec leaves this.spec as an earlier init set it.
        if (paramSpec == null) {
            if (opmode == Cipher.DECRYPT_MODE && supportedAlgorithmSpecs != null
                    && supportedAlgorithmSpecs.length != 0
                    && !getAlgorithm().equalsIgnoreCase("RSA")) {
                throw new InvalidAlgorithmParameterException(
                        MessageUtil.getError("IV_NOT_INITIALIZED"));
            }
        } else {
            setSpec(paramSpec);
        }
    }

    private String modeToString(final int opmode) {
        switch (opmode) {
        // The values match Cipher.ENCRYPT_MODE, DECRYPT_MODE, WRAP_MODE and UNWRAP_MODE.
        case 1:
            return "ENCRYPT MODE";
        case 2:
            return "DECRYPT MODE";
        case 3:
            return "WRAP MODE";
        case 4:
            return "UNWRAP MODE";
        default:
            return "Unknown Mode";
        }
    }

    protected int getIVSize() {
        return getBlockSize();
    }

    protected void setSpec(final AlgorithmParameterSpec spec) throws InvalidAlgorithmParameterException {

        logger.traceEntry("LogId {} ", getLogId());

        if (spec instanceof IvParameterSpec) {
            IvParameterSpec is = (IvParameterSpec) spec;
            // IV length must equal getIVSize, which is the block size unless a subclass changes
            // it. For example, a block size of 16 accepts only 16-byte IVs.
            if (is.getIV().length != getIVSize()) {
                throw new InvalidAlgorithmParameterException(MessageUtil.getError(
                        "CIPHER_WRONG_IV_SIZE", getIVSize()));
            }
        }
        this.spec = spec;
    }

    @Override
    protected void engineInit(final int opmode, final Key key, final AlgorithmParameters params,
            final SecureRandom rand) throws InvalidKeyException, InvalidAlgorithmParameterException {
        // Only the AlgorithmParameterSpec and no-spec init paths are supported.
        throw new UnsupportedOperationException();
    }

    @Override
    protected void engineSetMode(final String mode) throws NoSuchAlgorithmException {

        // Matching ignores case because the supported list is lower-cased and sorted in the
        // constructor.
        if (Arrays.binarySearch(supportedModes, mode.toLowerCase()) < 0) {
            throw new NoSuchAlgorithmException(mode + " is not a supported mode");
        }
        logger.trace("LogId {} mode {}", getLogId(), mode);

        setMode(mode);
    }

    @Override
    protected void engineSetPadding(final String padding) throws NoSuchPaddingException {
        if (Arrays.binarySearch(supportedPaddings, padding.toLowerCase()) < 0) {
            throw new NoSuchPaddingException(padding + " is not a supported padding");
        }

        logger.trace("LogId {} setPadding", getLogId());

        setPadding(padding);
    }

    protected byte[] processAadBytes(final byte[] bytesToProcess, final boolean last)
            throws CFM2Exception {
        /* Should not be called */
        throw new UnsupportedOperationException();
    }

    @Override
    protected byte[] engineUpdate(final byte[] inbp, final int inbp_offset, final int bpLengthToUse) {

        logger.traceEntry("LogId {} inputOffset {} inputLen {}", getLogId(), inbp_offset,
                bpLengthToUse);

        return updateBuffer(inbp, inbp_offset, bpLengthToUse, false);
    }

    @Override
    protected int engineUpdate(final byte[] inbp, final int inbp_offset, final int bpLengthToUse,
            final byte[] bp, final int bp_offset) throws ShortBufferException {

        logger.traceEntry("LogId {} inputOffset {} inputLen {} outputOffset {}", getLogId(),
                inbp_offset, bpLengthToUse, bp_offset);

        int written = 0;
        // For updates the expected size is capped at the buffer maximum, and a returned chunk must
        // be exactly that size. The check happens before any input is buffered.
        final int outputSize =
                checkInputOutput(inbp, inbp_offset, bpLengthToUse, bp, bp_offset, true, false);

        byte[] tmp = engineUpdate(inbp, inbp_offset, bpLengthToUse);
        if (tmp != null) {
            if (tmp.length != outputSize) {
                logger.trace("LogId {}  Expected buffer of size {} got {}", getLogId(), outputSize,
                        tmp.length);
                throw new RuntimeException(String.format("BUG: Expected buffer of size %d got %d",
                        outputSize, tmp.length));
            }
            System.arraycopy(tmp, 0, bp, bp_offset, outputSize);
            written = tmp.length;
        }
        return written;
    }

    @Override
    protected void engineUpdateAAD(final byte[] buffer, final int offset, final int len) {

        logger.traceEntry("LogId {} inputOffset {} inputLen {} ", getLogId(), offset, len);

        // AAD is never accepted through this path.
        throw new IllegalStateException("UpdateAAD is not supported with initialized Cipher");
    }

    @Override
    protected int engineGetKeySize(final Key key) throws InvalidKeyException {

        BriviraKey imported;
        logger.traceEntry("LogId {}", getLogId());

        try {
            // Any failure, including a cast failure on the imported key, is reported as
            // InvalidKeyException.
            if (!(key instanceof BriviraKey))
                imported = (BriviraKey) ImportKey.implicitImportKey(key, null);
            else
                imported = (BriviraKey) key;

            return imported.getSize();
        } catch (Throwable t) {
            logger.catching(t);
            throw new InvalidKeyException(t);
        }
    }

    protected Key getKey() {
        return this.key;
    }

    protected void setKey(final Key key) {
        this.key = key;
    }

    protected String getMode() {
        return mode;
    }

    protected void setMode(final String mode) {
        this.mode = mode;
    }

    protected String getPadding() {
        return padding;
    }

    protected void setPadding(final String padding) {
        this.padding = padding;
    }

    protected void setMaxBlocks(final int maxBlocks) {
        this.maxBlocks = maxBlocks;
    }

    protected int getMaxBlocks() {
        return this.maxBlocks;
    }

    protected int getBlockSize() {
        return this.blockSize;
    }

    protected void setBlockSize(final int blockSize) {
        this.blockSize = blockSize;

    }

    protected int getOpmode() {
        return opmode;
    }

    protected void setOpmode(final int opmode) {
        this.opmode = opmode;
    }

    protected BlockCipherBuffer getBuffer() {
        return buffer;
    }

    protected BlockCipherBuffer getAadBuffer() {
        return aadBuffer;
    }

    private void constructor(final String algorithm, final String mode, final String padding,
            final String[] supportedPaddings, final String[] supportedModes,
            final int[] supportedOpmodes, final Class<?>[] specType, final int blockSize,
            final int maxBlocks, final int aadBlockSize, final int aadMaxBlocks) {

        logger.traceEntry(
                "algorithm {} mode {} blockSize {} maxBlocks {} aadBlockSize {} aadMaxBlocks {}",
                algorithm, mode, Integer.valueOf(blockSize), Integer.valueOf(maxBlocks),
                Integer.valueOf(aadBlockSize), Integer.valueOf(aadMaxBlocks));

        setAlgorithm(algorithm);
        setMode(mode);
        setPadding(padding);
        setSupportedOpmodes(supportedOpmodes);
        // The caller's padding and mode arrays are lower-cased and later sorted in place, not
        // copied. Lower case and sort order are what the binarySearch in engineSetMode and
        // engineSetPadding rely on.
        for (String[] array : new String[][] {supportedPaddings, supportedModes}) {
            for (int i = 0; i < array.length; i++) {
                array[i] = array[i].toLowerCase();
            }
        }
        setSupportedPaddings(supportedPaddings);
        setSupportedModes(supportedModes);
        setSupportedAlgorithmSpecs(specType);
        setBlockSize(blockSize);
        setMaxBlocks(maxBlocks);
        setAadBlockSize(aadBlockSize);
        setAadMaxBlocks(aadMaxBlocks);
    }

    /* process bytes through Buffer and make use of BlockCipherBuffer for partial blocks */
    protected byte[] updateBuffer(final byte[] inbp, final int inbp_offset, final int bpLengthToUse,
            boolean isAad) {

        logger.traceEntry("LogId {} inputOffset {} inputLen {} isAad {} ", getLogId(), inbp_offset,
                bpLengthToUse, isAad);

        // Null or zero-length input returns null and leaves the buffer untouched. A negative
        // offset or length is rejected.
        if (inbp == null || bpLengthToUse == 0) {
            return null;
        }

        final BlockCipherBuffer buff = isAad ? aadBuffer : buffer;
        if (inbp_offset < 0 || bpLengthToUse < 1) {
            throw new IllegalArgumentException();
        }

        byte[] buffered = buff.update(inbp, inbp_offset, bpLengthToUse);

        byte[] output = null;
        // A chunk handed back by the buffer must be exactly getMax bytes, since partial chunks
        // stay buffered until doFinal.
        if (buffered != null && buffered.length != buff.getMax()) {
            logger.trace("LogId {} buf max {} bp len {} ", getLogId(), buff.getMax(),
                    buffered.length);
            throw new RuntimeException(String.format("BUG: Expected buffer of size %d got %d",
                    buffer.getMax(), buffered.length));
        }

        if (buffered != null) {
            try {
                logger.trace("LogId {} Mode {} processing {} bytes", getLogId(),
                        getOpmode() == Cipher.ENCRYPT_MODE ? "Encrypt" : "Decrypt",
                        buffered.length);
                try {
                    logger.trace("LogId {} Mode {} remaining buffer size {}", getLogId(),
                            getOpmode() == Cipher.ENCRYPT_MODE ? "Encrypt" : "Decrypt",
                            this.buffer.getSize());
                    // Non-final chunks go to processBytes with isLast false. Exceptions that only
                    // final processing should raise are wrapped as unchecked.
                    output = isAad ? processAadBytes(buffered, false) : processBytes(buffered, false);
                } catch (IllegalBlockSizeException e) {
                    /* Not expected for non-final calls */
                    throw new RuntimeException(e);
                }
                logger.trace("LogId {} returning {} bytes", getLogId(), output.length);
            } catch (final CFM2Exception e) {
                logger.trace("LogId {} exception in native call {} ", getLogId(), e);
                throw new RuntimeException("exception in native call : " + e.getMessage(), e);
            } catch (BadPaddingException e) {
                logger.trace("LogId {} exception {} ", getLogId(), e);
                throw new RuntimeException(e);
            }
        }

        return output;
    }

    private void setAadBlockSize(final int aadBlockSize) {
        this.aadBlockSize = aadBlockSize;
    }

    private void setAadMaxBlocks(final int aadMaxBlocks) {
        this.aadMaxBlocks = aadMaxBlocks;
    }

    private void reset() {
        resetBuffer();
        resetIV();
    }

    private void resetBuffer() {

        logger.traceEntry("LogId {} blockSize {} maxBlocks {} aadBlockSize {} aadMaxBlocks {}",
                getLogId(), blockSize, maxBlocks, aadBlockSize, aadMaxBlocks);

        // New buffers drop any partial input left from an earlier operation.
        buffer = new BlockCipherBuffer(blockSize, maxBlocks);
        aadBuffer = new BlockCipherBuffer(aadBlockSize, aadMaxBlocks);
    }

    protected void resetIV()
    {

        // The IV comes from whichever supported spec type is set. Any other spec, or none, leads
        // to a random IV.
        if (spec != null && spec instanceof IvParameterSpec) {
            logger.trace("LogId {}", getLogId());
            final byte[] iv = ((IvParameterSpec) spec).getIV();
            setCurrentIv(iv, true);
        } else if (spec != null && spec instanceof GCMParameterSpec) {
            logger.trace("LogId {} GCM Spec", getLogId());
            setCurrentIv(((GCMParameterSpec) spec).getIV(), true);
        } else if (spec != null && spec instanceof BriviraUnwrapParameterSpec) {
            logger.trace("LogId {} BriviraUnwrapParameterSpec", getLogId());
            setCurrentIv(((BriviraUnwrapParameterSpec) spec).getIV(), true);
        } else {
            setCurrentIv(null, true);
        }
    }

    protected byte[] getCurrentIv() {
        if (this.current_iv != null) {
            // A copy, so callers cannot change the working IV.
            return this.current_iv.clone();
        } else {
            return null;
        }
    }

    protected void setCurrentIv(final byte[] ivIn, boolean isReset) {
        byte[] iv = ivIn;

        /* Internally IV is always required */
        if (iv == null) {
            // Without a given IV, a random block-size IV is made. It also becomes the engine IV
            // even when isReset is false.
            iv = new byte[this.getBlockSize()];
            try {
                SecureRandom.getInstance("X9-17-RNG").nextBytes(iv);

                this.engineIv = iv;
                this.current_iv = engineIv.clone();

            } catch (NoSuchAlgorithmException e) {
                logger.catching(e);
                throw new RuntimeException(e);
            }
        }

        this.current_iv = iv.clone();
        // Only a reset replaces the engine IV. Other calls move current_iv alone.
        if (isReset) {
            this.engineIv = iv.clone();
        }
    }

    protected String getAlgorithm() {
        return algorithm;
    }

    private void setAlgorithm(final String algorithm) {
        this.algorithm = algorithm;
    }

    private int getChunkOutputSize(final byte[] input, final int inputOffset, final int inputLen,
            final boolean isUpdate, final boolean isAad) {
        final BlockCipherBuffer buf = isAad ? aadBuffer : buffer;
        int outputSize = engineGetOutputSize(inputLen);
        if (isUpdate) {
            // An update yields at most one buffer-sized chunk. For example, an estimate of 100
            // with a buffer maximum of 64 gives 64.
            outputSize = Math.min(outputSize, buf.getMax());
        }
        return outputSize;
    }

    private int checkInputOutput(final byte[] input, final int inputOffset, final int inputLen,
            final byte[] output, final int outputOffset, final boolean isUpdate,
            final boolean isAad) throws ShortBufferException {

        logger.traceEntry("LogId {} inputOffset {} inputLen {} isUpdate {} isAad {} ", getLogId(),
                inputOffset, inputLen, isUpdate, isAad);

        final int outputSize =
                getChunkOutputSize(input, inputOffset, inputLen, isUpdate, isAad);
        // A null output array skips the length check.
        if ((output != null) && (output.length - outputOffset < outputSize)) {
            logger.error("LogId {} Buffer too short, needed {} outputSize, have {} bytes at offset {}",
                    getLogId(), outputSize, output.length - outputOffset, outputOffset);
            throw new ShortBufferException("Buffer too short, needed " + outputSize
                    + " bytes, have only " + (output.length - outputOffset)
                    + " bytes at offset " + outputOffset);
        }
        return outputSize;
    }

    private void setSupportedAlgorithmSpecs(final Class<?>[] algorithmSpecs) {
        // Spec classes are copied, unlike the padding, mode and opmode arrays.
        if (algorithmSpecs != null)
            this.supportedAlgorithmSpecs = algorithmSpecs.clone();
        else
            this.supportedAlgorithmSpecs = null;
    }

    private void setSupportedPaddings(final String[] paddings) {
        this.supportedPaddings = paddings;
        Arrays.sort(this.supportedPaddings);
    }

    private void setSupportedModes(final String[] modes) {
        this.supportedModes = modes;
        Arrays.sort(this.supportedModes);
    }

    private void setSupportedOpmodes(final int[] opmodes) {
        this.supportedOpmodes = opmodes;
        Arrays.sort(this.supportedOpmodes);
    }

    protected AlgorithmParameterSpec getSpec() {
        return this.spec;
    }

    public int getLogId() {
        return logId;
    }

    public void setLogId(int logId) {
        this.logId = logId;
    }

    /**
     * This method will validate the wrapped key bytes
     * InvalidKeyException will be thrown if validation fails.
     * 
     * @param key wrapped key bytes
     * @throws InvalidKeyException
     */
    protected void validateWrappedKey(byte[] key) throws InvalidKeyException {
        if (key == null) {
            throw new InvalidKeyException(MessageUtil.getError("WRAPPED_KEY_BYTES_NULL"));
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Instances hold per-operation buffers and IV state, so cloning is refused.
        throw new CloneNotSupportedException();
    }

}
