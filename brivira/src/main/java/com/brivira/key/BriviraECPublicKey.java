/*
 * Represents an EC public key that holds its point W, either given at construction or decoded
 * lazily from the device's raw encoding. getEncoded fills W from the raw point when it is missing
 * and then encodes it in X.509 form through Util; getW relies on that side effect. W is transient,
 * so a deserialized key rebuilds it on first use.
 */
package com.brivira.key;

import com.brivira.cfm2.Util;

import java.math.BigInteger;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECPoint;
import java.util.Arrays;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BriviraECPublicKey extends BriviraECKey implements ECPublicKey {

    private static final long serialVersionUID = 1L;
	private static final Logger logger = LogManager.getLogger("BriviraECPublicKey");

    private transient ECPoint w;

    public BriviraECPublicKey(long handle, BriviraKeyAttributes attributes) {
        // Public keys built from attributes are always marked extractable.
        super(handle, attributes.getModulusBits(), attributes.getLabel(), true, attributes.isPersistent());        
        this.w = attributes.getPublicPoint();
    }

    public BriviraECPublicKey(int size, long handle, String label, boolean extractable, boolean persistant, ECPoint w)
    {
        super(handle, size, label, extractable, persistant);
        this.w = w;
    }

    @Override
	public String getFormat() {
        return "X.509";
    }

    @Override
	public byte[] getEncoded() {
    	if (w == null)
        {
        	byte[] encoded = super.getEncoded();
            int pointSize = Util.getCurvePrimeBytes(Util.getECCurveCId(getCurveId()));
            // The raw point is one leading byte followed by x and y, each pointSize long. For
            // 32-byte primes that is 65 bytes, with x in bytes 1 to 32 and y in bytes 33 to 64.
            int encSize = pointSize*2 + 1;
            // Any other length throws RuntimeException before slicing.
            if (encoded.length != encSize)
            {
            	throw new RuntimeException("BUG: Got wrong encoding for BriviraECPublicKey: expected " + encSize + " bytes got " + encoded.length);
            }
            byte[] xa = Arrays.copyOfRange(encoded, 1, pointSize + 1);
            byte[] ya = Arrays.copyOfRange(encoded, 1 + pointSize,
                        				   encoded.length);
            BigInteger x = new BigInteger(1, xa);
            BigInteger y = new BigInteger(1, ya);
            // Caching W lets later calls skip the raw export.
            w = new ECPoint(x, y);
		}
		return Util.getECPublicKeyEncoded(w, getCurveId());
    }

	@Override
	public ECPoint getW()
	{
		if (w == null)
		{
			getEncoded(); // triggers decoding of w
		}
		return w;
	}
}
