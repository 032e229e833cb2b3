/*
 * Holds one elliptic curve's domain parameters and matches an ECParameterSpec against the curves
 * Util supplies for ids 2, 3 and 5. getCurveIdFromSpec runs under the class lock and lazily loads
 * those entries into the static map through populateSupportedSpecs. It then runs each entry's
 * checkSpec and returns the first matching id, or -1 if none matches. getCurveNIdFromSpec and
 * isSpecSupported both build on that result.
 */
package com.brivira.key.parameter;

import com.brivira.cfm2.CFM2Exception;
import com.brivira.cfm2.Util;

import java.math.BigInteger;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Helper class to check if an algorithm parameter spec contain standard domain parameters for EC keys
 */
@Deprecated
public class BriviraECKeyDomainParameters {

    private static final Logger logger = LogManager.getLogger("BriviraECKeyDomainParameters");

    /**
     * Maps each curve id to its loaded domain parameters; populateSupportedSpecs rebuilds it until
     * a full load succeeds.
     */
    private static Map<Integer, BriviraECKeyDomainParameters> supportedSpecs;

    private static void populateSupportedSpecs() {
        try {
            // specsLoaded turns true only after all three entries are added. On CFM2Exception the
            // error is only logged and the flag stays false, so the next lookup rebuilds the map.
            // The current lookup searches only the entries added before the failure. Filling and
            // searching both run under the class lock of getCurveIdFromSpec.
            if (!specsLoaded) {
                supportedSpecs = new HashMap<>();
                supportedSpecs.put(2, Util.getECKeyDomainParameters(2));
                supportedSpecs.put(3, Util.getECKeyDomainParameters(3));
                supportedSpecs.put(5, Util.getECKeyDomainParameters(5));
                specsLoaded = true;
            }
        } catch (CFM2Exception e) {
            logger.catching(e);
        }
    }

    private static boolean specsLoaded = false;
    /**
     * Domain values are kept as unsigned big-endian byte arrays and converted to BigInteger on
     * each getter call.
     */
    private final byte[] seed;
    private final byte[] p;
    private final byte[] Gx;
    private final byte[] Gy;
    private final byte[] a;
    private final byte[] b;

    private final byte[] order;
    private final int h;

    public BriviraECKeyDomainParameters(byte[] seed, byte[] p, byte[] Gx, byte[] Gy, byte[] a, byte[] b, byte[] order,
                                       int h) {
        // Each array is cloned, so later changes to the caller's arrays do not alter the stored
        // curve. A null argument throws NullPointerException here.
        this.seed = seed.clone();
        this.p = p.clone();
        this.Gx = Gx.clone();
        this.Gy = Gy.clone();
        this.a = a.clone();
        this.b = b.clone();
        this.order = order.clone();
        this.h = h;
    }

    public byte[] getSeed() {
        // Returns a copy so callers cannot change the stored seed.
        return seed.clone();
    }

    public BigInteger getP() {
        // Signum 1 reads the bytes as a non-negative magnitude, so the single byte 0xFF yields 255
        // rather than -1.
        return new BigInteger(1, p);
    }

    public BigInteger getGx() {
        return new BigInteger(1, Gx);
    }

    public BigInteger getGy() {
        return new BigInteger(1, Gy);
    }

    public BigInteger getA() {
        return new BigInteger(1, a);
    }

    public BigInteger getB() {
        return new BigInteger(1, b);
    }

    public BigInteger getOrder() {
        return new BigInteger(1, order);
    }

    public int getH() {
        return h;
    }

    /**
     * Relies on the first argument's equals: BigInteger compares by value, an int is boxed to
     * Integer, and ByteArray compares contents. A null first argument throws NullPointerException.
     */
    public void throwIfNotEqual(Object a, Object b, String description) throws InvalidKeySpecException {
        if (!a.equals(b)) {
            throw new InvalidKeySpecException(description);
        }
    }

    /**
     * Gives byte arrays content-based equality, since byte[].equals only compares references.
     */
    private static class ByteArray {
        private byte[] ba;
        ByteArray(byte[] ba) {
            this.ba = ba;
        }
        @Override
        public boolean equals(Object obj) {
            if(obj == null) {
                return false;
            }
            if(!(obj instanceof ByteArray)) {
                return false;
            }
            ByteArray b = (ByteArray)obj;
            return Arrays.equals(ba, b.ba);
        }

        @Override
        public int hashCode() {
            // Equal arrays always give equal hashes. Arrays that differ only in leading zero bytes
            // also hash alike, but they are not equal.
            return new BigInteger(1, ba).hashCode();
        }
    }

    public static int getCurveNIdFromSpec(ECParameterSpec spec) {
        return getCurveNIdFromCID(getCurveIdFromSpec(spec));
    }

    /**
     * Maps the three loaded curve ids to fixed numbers; -1 or any other id gives -1.
     */
    public static int getCurveNIdFromCID(int curve_id) {
        switch (curve_id) {
            case 2:
                return 415;
            case 3:
                return 715;
            case 5:
                return 714;
        }
        return -1;
    }

    /**
     * Returns the key of the first loaded entry whose checkSpec passes, or -1 if none matches or
     * the map is empty after a failed load.
     */
    public static synchronized int getCurveIdFromSpec(ECParameterSpec spec) {
        populateSupportedSpecs();
        Iterator<Map.Entry<Integer, BriviraECKeyDomainParameters>> it = supportedSpecs.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, BriviraECKeyDomainParameters> pair = it.next();
            try {
                // checkSpec signals a mismatch by throwing, so reaching the return means every
                // compared field matched.
                pair.getValue().checkSpec(spec);
                return pair.getKey();
            } catch (InvalidKeySpecException e) {
                // The spec is simply not this one. Keep searching
            }
        }
        return -1;
    }

    public static boolean isSpecSupported(ECParameterSpec spec) {
        // -1 is the no-match result of getCurveIdFromSpec.
        return getCurveIdFromSpec(spec) != -1;
    }

    /**
     * Compares a, b, seed, cofactor, generator coordinates and order in that sequence, and throws
     * InvalidKeySpecException naming the first field that differs.
     */
    public void checkSpec(ECParameterSpec spec) throws InvalidKeySpecException {
        // A null spec throws NullPointerException here, which getCurveIdFromSpec does not catch.
        EllipticCurve curve = spec.getCurve();
        BigInteger a = curve.getA();
        throwIfNotEqual(a, getA(), "Invalid spec - 'a'");
        BigInteger b = curve.getB();
        throwIfNotEqual(b, getB(), "Invalid spec - 'b'");
        byte[] seed = curve.getSeed();
        if (seed != null && seed.length > 0) {
            // The seed is optional.
            // If not set, the seed in the spec remains null and it is ok
            throwIfNotEqual(new ByteArray(seed), new ByteArray(getSeed()), "Invalid spec - 'seed'");
        }
        int h = spec.getCofactor();
        throwIfNotEqual(h, getH(), "Invalid spec - 'cofactor'");
        ECPoint G = spec.getGenerator();
        throwIfNotEqual(G.getAffineX(), getGx(), "Invalid spec - 'Gx'");
        throwIfNotEqual(G.getAffineY(), getGy(), "Invalid spec - 'Gy'");
        BigInteger order = spec.getOrder();
        throwIfNotEqual(order, getOrder(), "Invalid spec - 'order'");
    }

}
