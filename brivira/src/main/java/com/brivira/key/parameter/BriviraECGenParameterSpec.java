package com.brivira.key.parameter;

import com.brivira.cfm2.Util;
import com.brivira.utils.MessageUtil;

import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.util.Arrays;
import java.util.HashMap;

/**
 * <code>BriviraECGenParameterSpec</code> has two overloads
 *
 * The default one is a constructor which just takes a curve name.
 * This creates a key with a random label and with extractable/persistent to false
 *
 * The other takes the curve name, the key labels and the extractable/persistent flags
 */
public class BriviraECGenParameterSpec extends ECGenParameterSpec {

    // Allowed curves and their synonyms
    public static final String PRIME256V1 = "prime256v1";
    public static final String PRIME256 = "secp256r1";
    public static final String PRIME384 = "secp384r1";
    public static final String K256 = "secp256k1";
    /**
     * The input is lowercased before it is matched, so every entry here must be lowercase.
     * "SECP384R1" is accepted, but a mixed-case entry would never match.
     */
    private static final String[] SUPPORTED_NAMES = {PRIME256V1, PRIME256, PRIME384, K256};

    /**
     * Create with default options (random labels, not extractable, not persistent)
     *
     * @param stdName This can be either prime256v1 or secp256r1 (aka prime256) or secp384r1 or secp256k1 (aka K256)
     */
    public BriviraECGenParameterSpec(String stdName) {
        // A null name makes the parent constructor throw NullPointerException before the check
        // below runs.
        super(stdName);
        // The check ignores case, but the name stored by the parent keeps the caller's casing.
        if (!Arrays.asList(SUPPORTED_NAMES).contains(stdName.toLowerCase())) {
            throw new IllegalArgumentException(MessageUtil.getError("EC_WRONG_NAME"));
        }
        // The private label is "ck_ec_private_" plus a UUID and the public label is
        // "ck_ec_public_" plus a UUID. Each spec therefore names a fresh pair, not extractable and
        // not persistent.
        setSpec(new BriviraKeyGenAlgorithmParameterSpec(BriviraKeyGenAlgorithmParameterSpec.generateLabel(null, "ec_private"),
                false, false));
        setPublicLabel(BriviraKeyGenAlgorithmParameterSpec.generateLabel(null, "ec_public"));
    }

    /**
     * For complete control over the generating process (The labels are not generated and get full control)
     * If <code>privateLabel</code> is <code>null</code> or empty, an <code>IllegalArgumentException</code> is thrown
     *
     * @param stdName       This can be either prime256v1 or secp256r1 (aka prime256) or secp384r1 or secp256k1 (aka K256)
     * @param publicLabel  <code>String</code> to identify the public key
     * @param privateLabel <code>String</code> to identify the private key
     * @param extractable  <code>bool</code> true if key is extractable
     * @param persistent   <code>bool</code> true if key is persistent
     */
    public BriviraECGenParameterSpec(String stdName, String publicLabel, String privateLabel, boolean extractable,
                                    boolean persistent) {
        super(stdName);
        if (!Arrays.asList(SUPPORTED_NAMES).contains(stdName.toLowerCase())) {
            throw new IllegalArgumentException(MessageUtil.getError("EC_WRONG_NAME"));
        }

        // Labels are used exactly as given. A null or empty privateLabel throws
        // IllegalArgumentException in the wrapped spec. publicLabel is stored without any check.
        setSpec(new BriviraKeyGenAlgorithmParameterSpec(privateLabel, extractable, persistent));
        setPublicLabel(publicLabel);
    }

    /**
     * Maps a key size to a curve name for the deprecated int constructor. Only 256 and 384 are
     * present.
     */
    private static HashMap<Integer, String> size_name = new HashMap<>();

    static {
        size_name.put(256, "secp256r1");
        size_name.put(384, "secp384r1");
    }

    /**
     * Create with default options
     *
     * @param keySize Can be 256 or 384. Will be the size of the prime numbers k (and n)
     * @param publicLabel     the label name for the public key
     * @param privateLabel    the label name for the private key
     * @param extractable if this key is extractable
     * @param persistent if this key is persistent
     */
    @Deprecated
    public BriviraECGenParameterSpec(int keySize, String publicLabel, String privateLabel, boolean extractable,
                                    boolean persistent) {
        // Any other key size gives a null name, which the parent constructor rejects with
        // NullPointerException.
        super(size_name.get(keySize));

        String stdName = getName();

        // Only the two P-256 names and secp384r1 pass, so secp256k1 cannot be reached through this
        // constructor.
        if (!stdName.equalsIgnoreCase(PRIME256V1) && !stdName.equalsIgnoreCase(PRIME256) && !stdName.equals(PRIME384)) {
            throw new IllegalArgumentException(MessageUtil.getError("EC_WRONG_NAME"));
        }

        setSpec(new BriviraKeyGenAlgorithmParameterSpec(privateLabel, extractable, persistent));
        setPublicLabel(publicLabel);
    }

    // Spec fields
    private BriviraKeyGenAlgorithmParameterSpec spec;

    private String publicLabel;

    @Deprecated
    public static int getCurveIdFromSpec(ECParameterSpec spec) {
        return BriviraECKeyDomainParameters.getCurveIdFromSpec(spec);
    }

    @Deprecated
    public static byte[] getCurveOIdFromSpec(ECParameterSpec spec) {
        int curveId = BriviraECKeyDomainParameters.getCurveIdFromSpec(spec);

        // Curve ids 2, 3 and 5 are the ones BriviraECKeyDomainParameters loads. A spec that matches
        // none gives -1 and therefore null.
        switch (curveId) {
            case 2:
                return Util.getEcCurvePrime256();
            case 3:
                return Util.getEcCurvePrime384();
            case 5:
                return Util.getEcCurveK256();
            default:
                return null;
        }
    }

    @Deprecated
    public static int getCurveNIdFromSpec(ECParameterSpec spec) {
        return BriviraECKeyDomainParameters.getCurveNIdFromSpec(spec);
    }

    @Deprecated
    public BriviraKeyGenAlgorithmParameterSpec getSpec() {
        return spec;
    }

    public String getPublicLabel() {
        return publicLabel;
    }

    /**
     * The private label and both flags are read from the wrapped spec. The public label is kept in
     * its own field.
     */
    public String getPrivateLabel() {
        return spec.getLabel();
    }

    public boolean extractable() {
        return spec.isExtractable();
    }

    public boolean persistent() {
        return spec.isPersistant();
    }

    private void setSpec(BriviraKeyGenAlgorithmParameterSpec briviraKeyGenAlgorithmParameterSpec) {
        spec = briviraKeyGenAlgorithmParameterSpec;
    }

    private void setPublicLabel(String publicLabel) {
            this.publicLabel = publicLabel;
    }
}
