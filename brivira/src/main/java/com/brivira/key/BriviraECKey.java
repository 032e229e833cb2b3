/*
 * Base for elliptic-curve keys held by a device handle and built around a stored curve id. Three
 * numberings meet here: the curve id passed in (such as EC_CURVE_ID_X9_62_prime256v1), the small
 * curve index (P256, P384 or 5), and the curve OID bytes. getCurveOID maps an id to an OID,
 * getCurveCId maps an OID to an index, and getParams turns an OID into an ECParameterSpec from
 * Util's domain parameters. The key size is derived from the curve's prime length rather than
 * stored.
 */
package com.brivira.key;

import com.brivira.cfm2.CFM2Exception;
import com.brivira.cfm2.Util;
import com.brivira.key.parameter.BriviraECKeyDomainParameters;

import java.security.interfaces.ECKey;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;
import java.util.Arrays;

@Deprecated
public abstract class BriviraECKey extends BriviraKey implements ECKey {

	private static final long serialVersionUID = 1L;
	
	@Deprecated
	public static final int EC_CURVE_ID_X9_62_prime256v1 = 0x19f;
	
	//NIST/SECG curve secp384r1 (SECG/WTLS curve)
	@Deprecated
	public static final int EC_CURVE_ID_secp384r1 = 0x2cb;
	
	@Deprecated
	public static final int P_INVALID = -1;
	@Deprecated
	public static final int P192 = 0;
	@Deprecated
	public static final int P224 = 1;
	@Deprecated
	public static final int P256 = 2;
	@Deprecated
	public static final int P384 = 3;
	@Deprecated
	public static final int P521 = 4;
	
	@Deprecated
	private static final byte[] EC_PUBLIC_KEY_OID = new byte[] { 0x2A, (byte) 0x86, 0x48, (byte) 0xCE, 0x3D, 2, 1 };
	@Deprecated
	private static final byte[] EC_CURVE_PRIME256 = new byte[] { 0x2A, (byte) 0x86, 0x48, (byte) 0xCE, 0x3D, 3, 1, 7 };
	@Deprecated
	private static final byte[] EC_CURVE_PRIME384 = new byte[] { 0x2B, (byte) 0x81, 0x04, 0x00, 0x22 };
	
    private int curveId;

    public BriviraECKey(long handle, int curveId, String label, boolean isExtractable, boolean isPersistant) {
        // Size -1 is passed because getSize is overridden to compute the size from the curve.
        super(-1, handle, label, isExtractable, isPersistant, "EC");
		setCurveId(curveId);
    }

    @Override
	public String getAlgorithm() {
        return "EC";
    }

    /**
     * Get AlgorithmParameters for public key
     * @return ECParameterSpec
     */
    @Override
	public ECParameterSpec getParams() {
    	// The curve id is first translated to its OID and then to domain parameters.
    	return getParams(getCurveOID());
    }
    
    /**
     * Get curve NID
     */
    @Override
	public int getCurveNId() {
    	return getCurveId();
    }
    
    /**
     * Compares contents with Arrays.equals; any OID that matches none of the three gives
     * P_INVALID.
     */
    public static int getCurveCId(byte[] oid) {
    	
    	if (Arrays.equals(oid, Util.getEcCurvePrime256())) {
    		return P256;
    	} else if (Arrays.equals(oid, Util.getEcCurvePrime384())) {
    		return P384;
    	} else if (Arrays.equals(oid, Util.getEcCurveK256())) {
    		return 5;

    	}
		return P_INVALID;
    }
    // overrides BriviraKey.getSize()
    @Override
	public int getSize() {
		// For example, the P256 index with 32 prime bytes reports 256 bits.
		return getCurvePrimeBytes() * 8;
	}
    
   /**
    * Return the raw encoded value of the underlying key
    */
   
   @Deprecated
   public byte[] getEncodedD() {
	   return super.getEncoded();
   }
   
	/**
	 * Build ECParameterSpec structure from curve oid
	 * 
	 * @param curve_oid
	 * @return ECParameterSpec
	 */
	public static ECParameterSpec getParams(byte[] curve_oid) {
		// An unmatched OID reaches Util as P_INVALID. A CFM2Exception from Util becomes an
		// unchecked RuntimeException, since ECKey.getParams declares no checked exceptions.
		int cid = getCurveCId(curve_oid);
		BriviraECKeyDomainParameters p;
		try {
			p = Util.getECKeyDomainParameters(cid);
		} catch (CFM2Exception e) {
			throw new RuntimeException(e);
		}
		return new ECParameterSpec(
			new EllipticCurve(
				new ECFieldFp(p.getP()), 
				p.getA(), p.getB(), p.getSeed()),
			new ECPoint(p.getGx(), p.getGy()),
			p.getOrder(),
			p.getH() );
	}
	
	protected byte[] getCurveOID() {
		// Returns null for any id other than the three listed.
		switch (getCurveId()) {
		case EC_CURVE_ID_X9_62_prime256v1:
			return Util.getEcCurvePrime256();
		case EC_CURVE_ID_secp384r1:
			return Util.getEcCurvePrime384();
		case 0x2CA:
			return Util.getEcCurveK256();
		default:
			break;
		}
		return null;
	}
	
	public int getCurvePrimeBytes() {
		// Uses the index from Util.getECCurveCId on the stored id, not the OID path.
		return Util.getCurvePrimeBytes(getCurveCId());
	}
	
	@Deprecated
	public static int getCID(int nid) {
		// Works like getCurveOID but yields the index; any other id throws
		// IllegalArgumentException.
		switch (nid) {
		case EC_CURVE_ID_X9_62_prime256v1:
			return P256;
		case 0x2CA:
			return 5;
		case EC_CURVE_ID_secp384r1:
			return P384;
		default:
			throw new IllegalArgumentException("BUG: Only Curve sizes of 256 and 384 are currently supported");
		}
	}
	
	@Deprecated
	public static int getCurvePrimeBytes(int curveCId) {
		// Index 5 shares the 32-byte length with P256, and other indexes throw.
		switch (curveCId) {
			case P256:
			case 5:
			return 32;
			case P384:
			return 48;
		default:
				throw new IllegalArgumentException("BUG: Only Curve sizes of 256 and 384 are currently supported");
		}
	}
	
	public int getCurveCId() {
		return Util.getECCurveCId(getCurveId());
	}
	
	private void setCurveId(int curveId) {
		this.curveId = curveId;
    }

	public int getCurveId() {
		return this.curveId;
	}

	@Deprecated
	public static byte[] getEcPublicKeyOid() {
		// Returns clones so callers cannot alter the shared static arrays.
		return EC_PUBLIC_KEY_OID.clone();
	}

	@Deprecated
	public static byte[] getEcCurvePrime256() {
		return EC_CURVE_PRIME256.clone();
	}

	@Deprecated
	public static byte[] getEcCurvePrime384() {
		return EC_CURVE_PRIME384.clone();
	}
}
