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

    /**
     * Initialize BriviraCipher
     * @param algorithm
     * @param defaultMode Name of the default mode. If no default mode, then pass null.
     * @param defaultPadding Name of the default padding. If no default padding, then pass null.
     * @param supportedPaddings String array containing the 'padding families' supported by the cipher.
     * @param supportedModes String array containing the 'mode families' supported by the cipher.
     * @param supportedOpmodes Integer array containing the Cipher modes
     *         supported by the cipher. Valid values are Cipher.ENCRYPT_MODE, Cipher.DECRYPT_MODE, Cipher.WRAP_MODE, 
     *         Cipher.UNWRAP_MODE
     * @param specType Class array containing the AlgorithmParameterSpec types supported by the cipher
     * @param blockSize The size of the block of the cipher. Must be 1 if the algorithm is a 
     *         stream cipher
     * @param maxBlocks Max number of blocks the cipher can handle before returning. 
     *          Used for allocating buffer
     */
    protected BriviraCipher(final String algorithm, 
                           final String defaultMode,
                           final String defaultPadding,
                           final String[] supportedPaddings,
                           final String[] supportedModes,
                           final int[] supportedOpmodes, 
                           final Class<?>[] specType,
                           final int blockSize, 
                           final int maxBlocks) {
        // The non-AAD form passes 0 for both AAD sizes.
        constructor(algorithm, defaultMode, defaultPadding, supportedPaddings, supportedModes, supportedOpmodes, specType, blockSize, maxBlocks, 0, 0);
    }

    /**
     * Initialize BriviraCipher
     * @param algorithm
     * @param defaultMode Name of the default mode. If no default mode, then pass null.
     * @param defaultPadding Name of the default padding. If no default padding, then pass null.
     * @param supportedPaddings String array containing the 'padding families' supported by the cipher.
     * @param supportedModes String array containing the 'mode families' supported by the cipher.
     * @param supportedOpmodes Integer array containing the Cipher modes supported by the cipher.
     *        Valid values are Cipher.ENCRYPT_MODE, Cipher.DECRYPT_MODE, Cipher.WRAP_MODE, Cipher.UNWRAP_MODE
     * @param specType Class array containing the AlgorithmParameterSpec types supported by the cipher
     * @param blockSize The size of the block of the cipher. Must be 1 if the algorithm is a stream cipher
     * @param maxBlocks Max number of blocks the cipher can handle before returning. 
     *                  Used for allocating buffer
     * @param aadBlockSize Size of block used by AADBuffer
     * @param aadMaxBlocks Max number of blocks the AAD cipher can handle before returning.
     *                  Used for allocating buffer
     */
    protected BriviraCipher(final String algorithm, 
                           final String defaultMode,
                           final String defaultPadding,
                           final String[] supportedPaddings,
                           final String[] supportedModes,
                           final int[] supportedOpmodes, 
                           final Class<?>[] specType,
                           final int blockSize, 
                           final int maxBlocks,
                           final int aadBlockSize,
                           final int aadMaxBlocks) {
        constructor(algorithm, defaultMode, defaultPadding, supportedPaddings, supportedModes, supportedOpmodes, specType, blockSize, maxBlocks, aadBlockSize, aadMaxBlocks);
    }
    
    /**
     * Add padding to bytes
     * @param data
     * @return padded data
     * @throws IllegalBlockSizeException
     */
    protected byte[] padBytes(byte[] data) throws IllegalBlockSizeException {
        // Default is no padding; returns the same array.
        return data;
    }
    
    /**
     * Remove padding from data
     * @param data
     * @return unpadded data
     * @throws BadPaddingException
     */
    protected byte[] unpadBytes(byte[] data) throws BadPaddingException{
        // Default is no unpadding; returns the same array.
        return data;
    }
    
    /**
     * Process data
     * @param input Input data
     * @param isFinal true if this is final call, false otherwise
     * @return result processed data
     * @throws CFM2Exception
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     */
    protected abstract byte[] processBytes(byte[] input, boolean isFinal) throws CFM2Exception, BadPaddingException, IllegalBlockSizeException;

    @Override
    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
            throws IllegalBlockSizeException, BadPaddingException {
        logger.traceEntry("LogId {} inputOffset {} inputLen {} ", getLogId(), inputOffset, inputLen);
        int outputSize = getChunkOutputSize(input, inputOffset, inputLen, false, false);
        byte [] data = new byte[outputSize];
        int dataOffset = 0;
        byte[] tmp = buffer.update(input, inputOffset, inputLen);
        if (tmp == null) {
            tmp = buffer.getOldestBytes();
            if (tmp == null) {
                tmp = new byte[0];
            }
        }
        // The first chunk is whatever update() released, else the oldest buffered bytes, else an
        // empty array, so processBytes runs at least once with isFinal true even with no data. The
        // loop then drains every remaining buffered chunk through getOldestBytes until it returns
        // null.
        do {
            try {
                /**
                 * If there are any non-padded bytes remaining in
                 * buffer, they cannot be padded yet because
                 * Brivira implementation treats 'residual' as padding.
                 * So we will adjust data[] buffer.
                 * */
                if ( getOpmode() == Cipher.ENCRYPT_MODE && buffer.getSize() == 0 ) {
                    tmp = padBytes(tmp);
                    /* recreate data[] if it is smaller than max possible size */
                    int remaining = (data.length - dataOffset);
                    int needed = dataOffset + tmp.length;
                    if (needed > remaining) {
                        byte[] bigBuffer = new byte[needed];
                        System.arraycopy(data, 0, bigBuffer, 0, dataOffset);
                        data = bigBuffer;
                    }
                }
                logger.trace("LogId {} Mode {} doFinal processing {} bytes, buffer remaining {}", getLogId(), (getOpmode() == Cipher.ENCRYPT_MODE) ? "Encrypt" : "Decrypt", tmp.length, buffer.getSize());
                byte[] processedBytes = processBytes(tmp, true);
                if (processedBytes == null) {
                    // A null result from processBytes is treated as an internal error rather than
                    // as empty output.
                    throw new RuntimeException("BUG: Process bytes returned null");
                } else {
                    // Unpadding likewise applies only to the last decrypted chunk, the one taken
                    // when the buffer had nothing left.
                    if ((getOpmode() == Cipher.DECRYPT_MODE) && buffer.getSize() == 0) {
                        processedBytes = unpadBytes(processedBytes);
                    }
                    System.arraycopy(processedBytes, 0, data, dataOffset, processedBytes.length);
                    dataOffset += processedBytes.length;
                }
            } catch (CFM2Exception e) {
                logger.catching(e);
                // The doFinal signature cannot carry CFM2Exception, so it is rethrown unchecked
                // with the cause kept.
                throw new RuntimeException(
                        "exception in native call : " + e.getMessage(),
                        e);
            }
        } while ((tmp = buffer.getOldestBytes()) != null);
        /* There may be some extra space, because if a padding was removed, there will be
         * extra space in data array.
         */
        if (dataOffset < data.length) {
            byte[] shortBuf = new byte[dataOffset];
            System.arraycopy(data, 0, shortBuf, 0, dataOffset);
            data = shortBuf;
        }
        /* Update current_iv to be the latest one */
        setCurrentIv(engineGetIV(), false);
        return data;
    }

    @Override
    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen,
            byte[] output, int outputOffset) throws ShortBufferException,
            IllegalBlockSizeException, BadPaddingException {
        logger.traceEntry("LogId {} inputOffset {} inputLen {} outputOffset {}", getLogId(), inputOffset, inputLen, outputOffset);
        int written = 0;
        // The size check runs before any input is consumed, so a ShortBufferException here leaves
        // the buffered state untouched. The later length check runs only after the data has
        // already been processed.
        int outputSize = checkInputOutput(input, inputOffset, inputLen, output, outputOffset, false, false);
        byte[] tmp = engineDoFinal(input, inputOffset, inputLen);
        if (tmp != null) {
            if(tmp.length > outputSize){
                throw new ShortBufferException(MessageUtil.getError("SHORT_BUFFER", tmp.length, outputSize));
            }
            logger.trace("LogId {} copying {} bytes to offset {} outputsize {}", getLogId(), tmp.length, outputOffset, output.length);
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
        // Returns a copy so callers cannot alter the IV used by later chunks.
        return (engineIv == null) ? null : engineIv.clone();
    }

    @Override
    protected abstract int engineGetOutputSize(int inputLen);
    
    @Override
    protected AlgorithmParameters engineGetParameters() {
        return null;
    }

    /**
     * Maps the lowercased cipher algorithm to the key algorithm it accepts, compared ignoring
     * case. For example, "AESWrap" becomes "aeswrap" and expects an "AES" key. An algorithm
     * missing from this map rejects every key.
     */
    private static HashMap<String, String> algo_keys;
    static {
        algo_keys = new HashMap<>();
        algo_keys.put("aes", "aes");
        algo_keys.put("rsa", "rsa");
        algo_keys.put("ec", "ec");
        algo_keys.put("aeswrap", "aes");
        algo_keys.put("aeswrapwithpad", "aes");
        algo_keys.put("desede", "desede");
        algo_keys.put("desedewrap", "desede");
        algo_keys.put("rsaaeswrap", "rsa");
    };

    /**
     * Initialize with opmode and key information
     * @param opmode operation mode. Must be Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE
     * @param key Key (must be instance of BriviraKey, JavaKey or raw key)
     */
    protected void initialize(int opmode, Key key) throws InvalidKeyException {
        // The key is imported before its algorithm is checked, so a rejected non-BriviraKey has
        // still been imported. The check itself reads the algorithm of the key as passed, while
        // the error message reports the imported key's algorithm.
        Key imported = importKey(key);
        String algo = this.getAlgorithm().toLowerCase();
        String keyalgoexpected = algo_keys.get(algo);
        String keyalgo = key.getAlgorithm();

        if (keyalgoexpected != null && keyalgoexpected.equalsIgnoreCase(keyalgo)) {
            // reset() must follow setKey, and must come after the spec was stored by
            // checkAndSetParameterSpec. It rebuilds both buffers, dropping pending data, and
            // derives the IV from that spec.
            setKey(imported);
            setOpmode(opmode);
            reset();
        } else {
            logger.error("LogId {} Expected {} got {}",getLogId(), this.getAlgorithm(), imported.getAlgorithm());
            throw new InvalidKeyException(MessageUtil.getError("UNSUPPORTED_KEY_TYPE") + String.format("Expected %s got %s", this.getAlgorithm(), imported.getAlgorithm()));
        }
    }

    @Override
    protected void engineInit(int opmode, Key key, SecureRandom rand)
            throws InvalidKeyException {
        setLogId(CryptoId.getId());
        logger.traceEntry("LogId {} opmode {} ", getLogId(), opmode);
        try {
            // This overload can only throw InvalidKeyException, so a refusal for a missing spec is
            // rewrapped in that type.
            checkAndSetParameterSpec(opmode, null);
            initialize(opmode, key);
        } catch (InvalidAlgorithmParameterException e) {
            /* Specification should have been provided */
            throw new InvalidKeyException(e);
        }
    }
    
    /**
     * If not BriviraKey, import the key bytes
     * @param key JavaKey instance or CaviumkKey instance
     * @throws InvalidKeyException
     */
    protected Key importKey(Key key) throws InvalidKeyException {
        Key k = key;
        if (!(key instanceof BriviraKey)) {
            k = ImportKey.implicitImportKey(key, null);
        }
        return k;
    }
    
    /**
     * Check that the spec given is supported by the cipher
     * @param spec Spec to check
     * @return true if spec supported, false otherwise
     */
    private boolean validSpec(AlgorithmParameterSpec spec)
    {
        // isInstance accepts subclasses of a listed spec type as well, and never matches null.
        for (Class<?> c : supportedAlgorithmSpecs) {
            if (c.isInstance(spec))
                return true;
        }
        return false;
    }
    
    /**
     * Check that the opMode is supported
     * @param opMode Opmode to check
     * @return true if the opMode is supported, false otherwise
     */
    private boolean validMode(int opMode)
    {
        for (int op : supportedOpmodes)
        {
            if(op == opMode)
                return true;
        }
        return false;
    }
    
    /**
     * Return string of supported algorithm specs
     * @return string of supported algorithm specs
     */
    private String getSupportedSpecNames() {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        // For example, IvParameterSpec and GCMParameterSpec give
        // "javax.crypto.spec.IvParameterSpec or javax.crypto.spec.GCMParameterSpec".
        for (Class<?> c : supportedAlgorithmSpecs) {
            if (i++ != 0) {
                sb.append(" or ");
            }
            sb.append(c.getCanonicalName());
        }
        return sb.toString();
    }
    
    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec spec,
            SecureRandom rand) throws InvalidKeyException,
            InvalidAlgorithmParameterException {
        setLogId(CryptoId.getId());
        logger.traceEntry("LogId {} opmode {} ", getLogId(), opmode);
        checkAndSetParameterSpec(opmode, spec);
        initialize(opmode, key);
    }
    
    /**
     * Validate the specification and the opMode. Throws an error if
     * the spec is not supported by the cipher or the opmode is not
     * supported by the cipher.
     * @param opmode Mode of operation
     * @param parameterSpec parameter specification, if any
     * @throws InvalidAlgorithmParameterException
     */
    private void checkAndSetParameterSpec(int opmode, AlgorithmParameterSpec parameterSpec)
            throws InvalidAlgorithmParameterException {
        // Spec checks run before the opmode check. A spec not matching any listed type is
        // rejected, and any spec is rejected when no list was given. A non-null but empty list
        // skips both checks, so any spec type is accepted.
        if (parameterSpec!=null && ((supportedAlgorithmSpecs != null) && supportedAlgorithmSpecs.length != 0) && !validSpec(parameterSpec))
        {
            throw new InvalidAlgorithmParameterException(MessageUtil.getError("CIPHER_SPEC_WRONG_TYPE", getSupportedSpecNames()));
        }
        if (parameterSpec!=null && (supportedAlgorithmSpecs == null))
        {
            throw new InvalidAlgorithmParameterException(MessageUtil.getError("CIPHER_SPEC_NOT_SUPPORTED"));
        }
        // An unsupported opmode raises the unchecked UnsupportedOperationException, not a key or
        // parameter exception.
        if(!validMode(opmode))
        {
            throw new UnsupportedOperationException(MessageUtil.getError("INVALID_OPMODE", modeToString(opmode)));
        }

        // A null spec drops the previously stored spec, so resetIV does not reuse its IV.
        // Decrypting without a spec is refused whenever the cipher lists spec types, except for
        // RSA. Encrypting without one ends with a random IV from setCurrentIv.
        if (parameterSpec == null) {
            if (opmode == Cipher.DECRYPT_MODE && 
                (supportedAlgorithmSpecs != null) && supportedAlgorithmSpecs.length != 0 &&
                !getAlgorithm().equalsIgnoreCase("RSA")) { /* override specProvided == null check for RSA */

                throw new InvalidAlgorithmParameterException(MessageUtil.getError("IV_NOT_INITIALIZED"));
            }
            spec = null;
        } else {
            setSpec(parameterSpec);
        }
    }
    
    private String modeToString(int opmode)
    {
        switch (opmode) {
            case Cipher.ENCRYPT_MODE:
                return "ENCRYPT MODE";
            case Cipher.DECRYPT_MODE:
                return "DECRYPT MODE";
            case Cipher.WRAP_MODE:
                return "WRAP MODE";
            case Cipher.UNWRAP_MODE:
                return "UNWRAP MODE";
            default:
                return "Unknown Mode";
        }
    }
    
    /**
     * The IV length defaults to the cipher block size and is checked against it in setSpec.
     */
    protected int getIVSize() {
        return getBlockSize();
    }
    
    protected void setSpec(AlgorithmParameterSpec spec)
            throws InvalidAlgorithmParameterException {
        logger.traceEntry("LogId {} ", getLogId());
        if (spec instanceof IvParameterSpec) {
            IvParameterSpec is = (IvParameterSpec) spec;
            // Only IvParameterSpec is length-checked, against getIVSize(). GCMParameterSpec and
            // other accepted specs are stored without a size check.
            if (is.getIV().length != getIVSize()) {
                throw new InvalidAlgorithmParameterException(MessageUtil.getError("CIPHER_WRONG_IV_SIZE", getIVSize()));
            }
        }
        this.spec = spec;
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameters params,
            SecureRandom rand) throws InvalidKeyException,
            InvalidAlgorithmParameterException {
        throw new UnsupportedOperationException();
    }

    @Override
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
        // binarySearch needs the sorted, lowercased array set up by the constructor. The mode is
        // stored in its original case.
        if (Arrays.binarySearch(supportedModes, mode.toLowerCase()) < 0) {
            throw new NoSuchAlgorithmException(mode+" is not a supported mode");
        }
        logger.trace("LogId {} mode {}", getLogId(), mode);
        /* Store the 'family' mode. Ex: If "ECB" is passed, the supportedModes array must contain ECB */
        setMode(mode);
    }

    @Override
    protected void engineSetPadding(String padding)
            throws NoSuchPaddingException {
        // Same rule as for modes: a sorted, lowercased list, with the original case of the padding
        // stored.
        if (Arrays.binarySearch(supportedPaddings, padding.toLowerCase()) < 0) {
            throw new NoSuchPaddingException(padding+" is not a supported padding");
        }
        logger.trace("LogId {} setPadding", getLogId());
        /* Store the 'family' padding. Ex: If "PKCS7" is passed, the supportedPaddings array must contain PKCS7 */
        setPadding(padding);
    }

    /**
     * Encrypt or decrypt aad
     * must be overridden from AAD cipher
     * @param input data to process
     * @param isFinal true if this is the final call, false otherwise
     * @return processed data
     * @throws CFM2Exception
     */
    protected byte[] processAadBytes(byte[] input, boolean isFinal)
            throws CFM2Exception {
        // Ciphers with AAD support must override this; the base class refuses.
        throw new UnsupportedOperationException();
    }
    
    @Override
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
        logger.traceEntry("LogId {} inputOffset {} inputLen {}", getLogId(), inputOffset, inputLen);
        return updateBuffer(input, inputOffset, inputLen, false);
    }

    @Override
    protected int engineUpdate(byte[] input, int inputOffset, int inputLen,
            byte[] output, int outputOffset) throws ShortBufferException {
        logger.traceEntry("LogId {} inputOffset {} inputLen {} outputOffset {}", getLogId(), inputOffset, inputLen, outputOffset);
        int written = 0;
        // For updates the expected size is capped at one buffer chunk. The bytes produced must
        // equal that size exactly, or a RuntimeException is raised.
        int outputSize = checkInputOutput(input, inputOffset, inputLen, output, outputOffset, true, false);
        byte[] tmp = engineUpdate(input, inputOffset, inputLen);
        if (tmp != null) {
            if (tmp.length != outputSize) {
                logger.trace("LogId {}  Expected buffer of size {} got {}", getLogId(), outputSize, tmp.length);
                throw new RuntimeException(String.format("BUG: Expected buffer of size %d got %d", outputSize, tmp.length));
            }
            System.arraycopy(tmp, 0, output, outputOffset, outputSize);
            written = tmp.length;
        }
        return written;
    }

    @Override
    protected void engineUpdateAAD(byte[] input, int inputOffset, int inputLen) {
        logger.traceEntry("LogId {} inputOffset {} inputLen {} ", getLogId(), inputOffset, inputLen);
        // The base class has no AAD support.
        throw new IllegalStateException("UpdateAAD is not supported with initialized Cipher");
    }

    @Override
    protected int engineGetKeySize(Key key) throws InvalidKeyException {
        logger.traceEntry("LogId {}", getLogId());
        try
        {
            /* Import non-Brivira keys here and return the size */
            BriviraKey ck = null;
            if (!(key instanceof BriviraKey)) {
                // Any failure here, including a failed cast to BriviraKey, is reported as
                // InvalidKeyException.
                ck = (BriviraKey) ImportKey.implicitImportKey(key, null);
            } else {
                ck = (BriviraKey) key;
            }
            return ck.getSize();
        }
        catch(Throwable t){
            logger.catching(t);
            throw new InvalidKeyException(t);
        }
    }
    /* We maintain a current_iv and an engineIV
     * engineIV is used in CBC mode and updated at the end of each chunk
     * or CBC decryption for use in doFinal
     * current_iv is used to keep a copy of the iv as it should be so that after
     * a call to doFinal, this can be used to reset the cipher to the same state
     * */
    protected byte[] current_iv;
    protected byte[] engineIv;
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
    String algorithm; /* We should use getAlgorithm instead */
    protected AlgorithmParameterSpec spec = null;
    private int logId ;

    protected Key getKey() {
        return key;
    }
    protected void setKey(Key key) {
        this.key = key;
    }

    protected String getMode() {
        return mode;
    }
    protected void setMode(String mode) {
        this.mode = mode;
    }

    protected String getPadding() {
        return padding;
    }
    protected void setPadding(String padding) {
        this.padding=padding;
    }
    protected void setMaxBlocks(int maxBlocks) {
        this.maxBlocks=maxBlocks;
    }
    protected int getMaxBlocks( ) {
        return maxBlocks;
    }
    
    protected int getBlockSize() {
        return this.blockSize;
    }
    protected void setBlockSize(int blockSize) {
        this.blockSize=blockSize;
    }
    
    protected int getOpmode() {
        return opmode;
    }
    protected void  setOpmode(int opmode) {
        this.opmode=opmode;
    }
    
    protected BlockCipherBuffer getBuffer() {
        return buffer;
    }
    protected BlockCipherBuffer getAadBuffer() {
        return aadBuffer;
    }
 
    private void constructor(final String algorithm, 
                            final String mode,
                            final String padding,
                            final String[] supportedPaddings,
                            final String[] supportedModes,
                            final int[] supportedOpmodes, 
                            final Class<?>[] specType,
                            final int blockSize, 
                            final int maxBlocks,
                            final int aadBlockSize,
                            final int aadMaxBlocks) {
        logger.traceEntry("algorithm {} mode {} blockSize {} maxBlocks {} aadBlockSize {} aadMaxBlocks {}", algorithm, mode, blockSize, maxBlocks, aadBlockSize, aadMaxBlocks);
        setAlgorithm(algorithm);
        setMode(mode);
        setPadding(padding);
        setSupportedOpmodes(supportedOpmodes);
        
        /* We convert them to lower case so that it is easy to compare them in the engineSetMode() and
         * engineSetPadding */
        for(String[] array: new String[][]{supportedPaddings, supportedModes}){
            for(int i=0;i<array.length; i++){
                array[i]=array[i].toLowerCase();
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
    /**
     * Updates buffer with new data, and calls encrypt or decrypt native operation
     * @param input
     * @param inputOffset
     * @param inputLen
     * @param isAad true if updating aad data, false otherwise
     * @return
     */
    protected byte[] updateBuffer(byte[] input, int inputOffset, int inputLen, boolean isAad) {
        logger.traceEntry("LogId {} inputOffset {} inputLen {} isAad {} ", getLogId(), inputOffset, inputLen, isAad);
        // Null or empty input returns null rather than an empty array, so the output-array update
        // reports 0 bytes written.
        if (input == null || inputLen == 0) {
            return null;
        } else {
            BlockCipherBuffer buff = isAad ? aadBuffer : buffer;
            if (inputOffset < 0 || inputLen < 1) {
                throw new IllegalArgumentException();
            }
            // The buffer either keeps the bytes and returns null, or returns a chunk. Any returned
            // chunk must be exactly getMax() bytes long, otherwise it is treated as an internal
            // error.
            byte[] bp = buff.update(input, inputOffset, inputLen);
            byte[] output = null;
            if (bp != null) {
                if (bp.length != buff.getMax()) {
                    logger.trace("LogId {} buf max {} bp len {} ", getLogId(), buff.getMax(), bp.length);
                    throw new RuntimeException(String.format("BUG: Expected buffer of size %d got %d", buffer.getMax(), bp.length));
                }
            }
            if (bp != null) {
                try {
                    logger.trace("LogId {} Mode {} processing {} bytes", getLogId(), (getOpmode() == Cipher.ENCRYPT_MODE) ? "Encrypt" : "Decrypt", bp.length);
                    try {
                        logger.trace("LogId {} Mode {} remaining buffer size {}", getLogId(), (getOpmode() == Cipher.ENCRYPT_MODE) ? "Encrypt" : "Decrypt",buffer.getSize());
                        // Chunks taken during update are always processed with isFinal false; only
                        // engineDoFinal passes true.
                        output = (isAad) ? processAadBytes(bp, false) : processBytes(bp, false);
                    } catch (IllegalBlockSizeException e) {
                        // this should never happen as this exception will show up during the buffer.update() statement
                        throw new RuntimeException(e);
                    }
                    logger.trace("LogId {} returning {} bytes", getLogId(), output.length);
                } catch (CFM2Exception e) {
                    logger.trace("LogId {} exception in native call {} ", getLogId(), e);
                    throw new RuntimeException("exception in native call : " + e.getMessage(), e);
                } catch (BadPaddingException e) {
                    logger.trace("LogId {} exception {} ", getLogId(), e);
                    throw new RuntimeException(e);
                }    
            }
            return output;
        }
    }

    private void setAadBlockSize(int aadBlockSize) {
        this.aadBlockSize = aadBlockSize;
    }
    
    private void setAadMaxBlocks(int aadMaxBlocks) {
        this.aadMaxBlocks = aadMaxBlocks;
    }

    private void reset() {
        resetBuffer();
        resetIV();
    }
    
    private void resetBuffer() {
        logger.traceEntry("LogId {} blockSize {} maxBlocks {} aadBlockSize {} aadMaxBlocks {}", getLogId(), blockSize, maxBlocks, aadBlockSize, aadMaxBlocks);
        // Both buffers are rebuilt on every init. The AAD buffer is created even when its sizes
        // are 0, as they are through the shorter constructor.
        buffer = new BlockCipherBuffer(blockSize, maxBlocks);
        aadBuffer = new BlockCipherBuffer(aadBlockSize, aadMaxBlocks);
    }
    
    protected void resetIV() {
        if (spec!=null && spec instanceof IvParameterSpec) {
            logger.trace("LogId {}", getLogId());
            byte[] iv = ((IvParameterSpec) spec).getIV();
            setCurrentIv(iv, true);
        } else if(spec!=null && spec instanceof GCMParameterSpec) {
        	logger.trace("LogId {} GCM Spec", getLogId());
            setCurrentIv(((GCMParameterSpec) spec).getIV(), true);
        } else if(spec!=null && spec instanceof BriviraUnwrapParameterSpec) {
            logger.trace("LogId {} BriviraUnwrapParameterSpec", getLogId());
            setCurrentIv(((BriviraUnwrapParameterSpec)spec).getIV(), true);
        } else {
            setCurrentIv(null, true);
        }
    }

    /**
     * Returns a copy, or null when no IV is set yet.
     */
    protected byte[] getCurrentIv() {
        if (current_iv!=null) {
            return current_iv.clone();
        }
        return null;
    }

    /**
     * With a null iv a fresh random IV of getBlockSize() bytes is drawn from the "X9-17-RNG"
     * SecureRandom and engineIv is replaced even when resetEngineIv is false. With a non-null iv,
     * current_iv always takes a copy and engineIv only when resetEngineIv is true. If that RNG
     * algorithm is not available, the NoSuchAlgorithmException becomes a RuntimeException.
     */
    protected void setCurrentIv(byte[] iv, boolean resetEngineIv) {
        if (iv == null) {
            iv = new byte[getBlockSize()];
            try {
                SecureRandom.getInstance("X9-17-RNG")
                        .nextBytes(iv);
            } catch (NoSuchAlgorithmException e) {
                logger.catching(e);
                throw new RuntimeException(e);
            }
            engineIv = iv;
        }
        current_iv = iv.clone();
        if ( resetEngineIv ) {
            engineIv = iv.clone();
        }
    }

    protected String getAlgorithm() {
        return algorithm;
    }
    
    private void setAlgorithm(String algorithm) {
        this.algorithm=algorithm;
    }
    
    /**
     * Get the output size of the current chunk if we update or doFinal.
     * Output size (if data is buffered) is <= blocksize
     * else, it's the same as engineGetOutputSize(inputLen)
     * @param input data to process
     * @param inputOffset offset of data to process
     * @param inputLen length of data to process
     * @param isUpdate true if updating data, false if running doFinal
     * @param isAad true if processing aad data false otherwise
     * @return Output buffer size of the current chunk
     */
    private int getChunkOutputSize(byte[] input, int inputOffset, int inputLen,
            boolean isUpdate, boolean isAad) {
        BlockCipherBuffer buf = isAad ? aadBuffer : buffer;
        // For doFinal this is the subclass's full estimate; for update it is at most one buffer
        // chunk.
        int outputSize = engineGetOutputSize(inputLen);
        if (isUpdate)
            outputSize = Math.min(outputSize, buf.getMax());
        return outputSize;
    }
    
    /* Verifies input and output buffers. If it has sufficient space,
     * returns the output buffer size, otherwise throws ShortBufferException */
    private int checkInputOutput(byte[] input, int inputOffset, int inputLen,
            byte[] output, int outputOffset, boolean isUpdate, boolean isAad)
            throws ShortBufferException {
        logger.traceEntry("LogId {} inputOffset {} inputLen {} isUpdate {} isAad {} ", getLogId(), inputOffset, inputLen, isUpdate, isAad);
        int outputSize = getChunkOutputSize(input, inputOffset, inputLen,
                isUpdate, isAad);
        // A null output array skips the space check and still returns the expected size.
        if (output != null && output.length - outputOffset < outputSize) {
            logger.error("LogId {} Buffer too short, needed {} outputSize, have {} bytes at offset {}", getLogId(), outputSize, output.length - outputOffset, outputOffset);
            throw new ShortBufferException("Buffer too short, needed "
                    + outputSize + " bytes, have only "
                    + (output.length - outputOffset)
                    + " bytes at offset " + outputOffset);
        }
        return outputSize;
    }
    

    /* No sanity checks here for speed reasons. If you use this, make sure you keep the arrays private to this class. */ 
    private void setSupportedAlgorithmSpecs(Class<?>[] supportedAlgorithmSpecs) {
        if (supportedAlgorithmSpecs!=null) {
            this.supportedAlgorithmSpecs = supportedAlgorithmSpecs.clone();
        } else {
            this.supportedAlgorithmSpecs = null;
        }
    }

    private void setSupportedPaddings(String[] supportedPaddings) {
        this.supportedPaddings=supportedPaddings;
        Arrays.sort(this.supportedPaddings);
    }

    private void setSupportedModes(String[] supportedModes) {
        this.supportedModes=supportedModes;
        Arrays.sort(this.supportedModes);
    }

    private void setSupportedOpmodes(int[] supportedOpmodes) {
        this.supportedOpmodes=supportedOpmodes;
        Arrays.sort(this.supportedOpmodes);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Cloning is refused so buffers, key and IV state are never shared between two instances.
        throw new CloneNotSupportedException();
    }

    protected AlgorithmParameterSpec getSpec() {
        return spec;
    }
    public int getLogId() {
        return logId;
    }
    public void setLogId(int logId) {
        this.logId = logId;
    }
    
    /**
     * Validates the wrapped key bytes to ensure they are not null
     * @param wrappedKeyBytes wrapped key bytes
     * @throws InvalidKeyException
     */
    protected void validateWrappedKey(final byte[] wrappedKeyBytes) throws InvalidKeyException {
    	// Only null is rejected here; an empty array passes.
    	if (wrappedKeyBytes == null) {
            throw new InvalidKeyException(MessageUtil.getError("WRAPPED_KEY_BYTES_NULL"));
        }
    }

}
