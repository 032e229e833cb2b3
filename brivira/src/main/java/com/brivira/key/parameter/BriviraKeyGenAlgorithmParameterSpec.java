package com.brivira.key.parameter;

import com.brivira.utils.MessageUtil;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.UUID;

/**
 * This class is used as a base for key generation algorithm parameters
 * It handles key label generation
 * It handles common parameters:
 * - 'extractable' - Boolean. Defaults to false
 * - 'persistent' - Boolean. Defaults to false
 */
public class BriviraKeyGenAlgorithmParameterSpec implements AlgorithmParameterSpec {

    private String label;
    private boolean extractable;
    private boolean persistent;

    /**
     * Generate labels for keys like this : "prefix"+"type"+"_"+UUID
     * <code>prefix</code> defaults to "ck_" if null or empty
     * If <code>type</code> is null or "", it won't be  added
     *
     * @param prefix The prefix to use. Default is "ck_"
     * @param type The type of key. This will be added after the prefix and followed by a '_' (ex: "ec"). Default is empty.
     * @return The generated Label
     */
    public static String generateLabel(String prefix, String type) {
        // Example: ("", "ec") gives "ck_ec_" plus a UUID, and ("my", null) gives "my" plus a UUID.
        // No underscore is added after a custom prefix.
        if (prefix == null || prefix.isEmpty()) {
            prefix = "ck_";
        }
        String label = prefix;
        if (type != null && !type.isEmpty()) {
            label += type + "_";
        }
        // The random UUID makes labels from separate calls practically never collide.
        label += UUID.randomUUID().toString();
        return label;
    }

    /**
     * Create with default options:
     * <ul>
     * <li>label: Randomly generated label</li>
     * <li>extractable: false</li>
     * <li>persistent: false</li>
     * </ul>
     */
    public BriviraKeyGenAlgorithmParameterSpec() {
        // The generated label is "ck_" followed by a random UUID.
        initDefaults(generateLabel(null, null));
    }

    /**
     * Create with full personalized options.
     *
     * @param label        The <code>String</code> to identify the key
     * @param extractable true if key is extractable
     * @param persistent  true if key is persistent
     */
    public BriviraKeyGenAlgorithmParameterSpec(String label, boolean extractable, boolean persistent) {
        // The label is validated first, so an invalid label throws before either flag is set.
        setLabel(label);
        setExtractable(extractable);
        setPersistent(persistent);
    }

    /**
     * Initialize the parameters to default values
     *
     * @throws IllegalArgumentException if the label is null or empty
     */
    private void initDefaults(String lbl) {
        setLabel(lbl);
        setExtractable(false);
        setPersistent(false);
    }

    /**
     * Get the label of the key to generate. This can be a UUID
     * to guarantee that it will be unique in the HSM
     *
     * @return The key label
     */
    public String getLabel() {
        return label;
    }

    /**
     * Set the label of the key to create
     *
     * @param label Key label
     */
    private void setLabel(String label) {
        // Both constructors pass through this check, so a constructed spec never has a null or
        // empty label.
        if (label == null || label.isEmpty()) {
            throw new IllegalArgumentException(MessageUtil.getError("INVALID_KEY_LABEL"));
        } else {
            this.label = label;
        }
    }

    /**
     * Return extractability of generated key
     *
     * @return <code>true</code> if key is extractable, <code>false</code> otherwise
     */
    public boolean isExtractable() {
        return extractable;
    }

    /**
     * Set the extractability of generated key
     *
     * @param extractable <code>true</code> to set the generated key extractable
     */
    public void setExtractable(boolean extractable) {
        this.extractable = extractable;
    }

    /**
     * Return persistence of generated key
     *
     * @return <code>true</code> if key is persistent, <code>false</code> otherwise
     */
    public boolean isPersistant() {
        return persistent;
    }

    /**
     * Set the persistence of generated key
     *
     * @param persistant <code>true</code> to set the generated key persistant
     */
    public void setPersistent(boolean persistant) {
        this.persistent = persistant;
    }

    /**
     * Generate an IV of the specified size with a crypto-quality RNG
     * It supports 0 (returns empty byte array)
     * but negative values will cause an error
     *
     * @param size The size in bytes
     *
     * @return The generated IV
     */
    @Deprecated
    protected byte[] generateIV(int size) {
        // A negative size throws NegativeArraySizeException before the RNG is looked up. A size of
        // 0 returns an empty array.
        byte[] iv = new byte[size];
        try {
            // This needs a provider that registers "X9-17-RNG". Without one, the checked
            // NoSuchAlgorithmException is wrapped in a RuntimeException.
            SecureRandom r = SecureRandom.getInstance("X9-17-RNG");
            r.nextBytes(iv);
            return iv;
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Exception in native code : " + e.getMessage(), e);
        }
    }
}
