/*
 * Represents an EC private key whose secret scalar can only be read by exporting it from the
 * device and parsing the DER. The export is a sequence whose third element is an octet string
 * wrapping another sequence, and that sequence's second element is the octet string holding the
 * scalar. The format is PKCS#8 when extractable and null otherwise.
 */
package com.brivira.key;

import com.brivira.asn1.BriviraParserException;
import com.brivira.asn1.OctetStringTag;
import com.brivira.asn1.Parser;
import com.brivira.asn1.SequenceTag;
import com.brivira.asn1.Tag;
import com.brivira.cfm2.CFM2Exception;
import com.brivira.cfm2.Util;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.interfaces.ECPrivateKey;

import javax.crypto.BadPaddingException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BriviraECPrivateKey extends BriviraECKey implements ECPrivateKey {

	private static final long serialVersionUID = 1L;
	private static final Logger logger = LogManager.getLogger("BriviraECPrivateKey");
	private BigInteger s;  // secret scalar k  

	public BriviraECPrivateKey(long handle, BriviraKeyAttributes attributes) {
        // The attributes' modulus-bits value is passed into the curve id position of BriviraECKey.
        super(handle, attributes.getModulusBits(), attributes.getLabel(), attributes.isExtractable(), attributes.isPersistent());
    }

    @Override
	public String getFormat() {
        return isExtractable() ? "PKCS#8" : null;
    }

    @Override
	public BigInteger getS() {
        try {
			byte[] e = isExtractable() ? Util.exportKey(this) : null;
	
			// A key that is not extractable gives 0 rather than an exception.
			if(e == null) return BigInteger.ZERO;

       		Parser p = new Parser();
			Tag t = p.parse(ByteBuffer.wrap(e), e.length);
			if (t == null) {
				logger.error("Could not parse encoded value");
				return BigInteger.ZERO;
			}
				
			SequenceTag root = (SequenceTag)t;
			OctetStringTag ot = (OctetStringTag)root.elementAt(2);
			SequenceTag st = (SequenceTag)ot.elementAt(0);
			ot = (OctetStringTag)st.elementAt(1);
			// The contents are read as an unsigned big-endian number.
			return new BigInteger(1, ot.getContents());

		}
        catch (BriviraParserException e) {
			// A parse failure is only logged and falls through to return 0, while device or
			// padding errors become RuntimeException.
			logger.catching(e);			
		}
        catch (CFM2Exception | BadPaddingException e) {
			logger.catching(e);
			throw new RuntimeException(e);
		}
		return BigInteger.ZERO;
     }
}
