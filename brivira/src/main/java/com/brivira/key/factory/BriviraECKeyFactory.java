package com.brivira.key.factory;

import com.brivira.asn1.Encoder;
import com.brivira.cfm2.ImportKey;
import com.brivira.cfm2.Util;
import com.brivira.key.BriviraECPrivateKey;
import com.brivira.key.BriviraECPublicKey;
import com.brivira.key.BriviraKey;
import com.brivira.key.parameter.BriviraECGenParameterSpec;
import com.brivira.key.parameter.BriviraECKeyDomainParameters;
import com.brivira.utils.MessageUtil;
import com.brivira.utils.SizeUtil;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A KeyFactorySpi implementation using Brivira's API
 *
 */
public final class BriviraECKeyFactory extends KeyFactorySpi {

	private static final Logger logger = LogManager.getLogger("BriviraECKeyFactory");

	/**
	 * To generate a Brivira public key, an ECPublicKeySpec is used directly and
	 * an X509EncodedKeySpec is first converted to an ECPublicKeySpec. The
	 * curve must be supported before the key is imported.
	 */
	@Override
	protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
		if (keySpec == null) {
			throw new InvalidKeySpecException(MessageUtil.getError("KEY_FACTORY_NULL_SPEC", "generatePublic"));
		}
		if (!(keySpec instanceof ECPublicKeySpec) && !(keySpec instanceof X509EncodedKeySpec)) {
			throw new InvalidKeySpecException(MessageUtil.getError("KEY_FACTORY_WRONG_SPEC",
					"ECPublicKeySpec or X509EncodedKeySpec", keySpec.getClass().getName()));
		}

		try { // to extract the public key from the encoded X509 key
			ECPublicKeySpec s = null;
			if (keySpec instanceof ECPublicKeySpec) {
				s = (ECPublicKeySpec) keySpec;
			} else {
				s = Util.convertX509ToECPublicKeySpec((X509EncodedKeySpec) keySpec);
			}			

			// The curve is checked after conversion, so both input forms go through the same check
			// before import.
			if (!BriviraECKeyDomainParameters.isSpecSupported(s.getParams())) {
				throw new InvalidKeySpecException(MessageUtil.getError("EC_UNSUPPORTED_CURVE"));
			}

			return ImportKey.importECPublicKey(s);
		} catch (Exception e) {
            // The catch wraps everything, including the unsupported-curve InvalidKeySpecException
            // above, which then reaches callers as the cause.
            throw new InvalidKeySpecException(e);
		}
	}

	/**
	 * To generate a Brivira private key, two spec formats are accepted. An
	 * ECPrivateKeySpec holds the curve parameters and the private value S
	 * separately and is encoded into PKCS#8 here; a PKCS8EncodedKeySpec is
	 * used as it is. Both are then imported.
	 */
	@Override
	protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
		if (keySpec == null) {
			throw new InvalidKeySpecException(MessageUtil.getError("KEY_FACTORY_NULL_SPEC", "generatePrivate"));
		}

		if (!(keySpec instanceof ECPrivateKeySpec) && !(keySpec instanceof PKCS8EncodedKeySpec)) {
			throw new InvalidKeySpecException(MessageUtil.getError("KEY_FACTORY_WRONG_SPEC", ECPrivateKeySpec.class.getName()
					+ " or " + PKCS8EncodedKeySpec.class.getName(), keySpec.getClass().getName()));
		}

		try { // to encode and import
			PKCS8EncodedKeySpec s = null;
			if (keySpec instanceof ECPrivateKeySpec) {
				// Only this form is checked against the supported curves here. A
				// PKCS8EncodedKeySpec goes to the import unchecked.
				ECPrivateKeySpec ks = (ECPrivateKeySpec) keySpec;
				if (!BriviraECKeyDomainParameters.isSpecSupported(ks.getParams())) {
					throw new InvalidKeySpecException(MessageUtil.getError("EC_UNSUPPORTED_CURVE"));
				}

				// PKCS#8 encoding of the private key
				byte[] encoded = Encoder.encodeSequence(Encoder.encodeBigInteger(BigInteger.ZERO), Encoder.encodeSequence(
						Encoder.encodeOid(Util.getEcPublicKeyOid()), Encoder.encodeOid(BriviraECGenParameterSpec
								.getCurveOIdFromSpec(ks.getParams()))), Encoder.encodeOctectString(new byte[][] { Encoder
						.encodeSequence(Encoder.encodeBigInteger(BigInteger.ONE), Encoder.encodeOctectString(new byte[][] { SizeUtil
								.bigIntToRawBytes(ks.getS()) })) }));
				// The encoding built above is SEQUENCE { 0, SEQUENCE { ecPublicKey OID, curve OID
				// }, OCTET STRING { SEQUENCE { 1, OCTET STRING S } } }. It holds no public point
				// or optional parameters. A null result is treated as an unusable spec.
				if (encoded == null) {
					throw new InvalidKeySpecException(MessageUtil.getError("KEY_FACTORY_INVALID_SPEC"));
				}
				s = new PKCS8EncodedKeySpec(encoded);
			} else {
				s = (PKCS8EncodedKeySpec) keySpec;
			}

			return ImportKey.importECPrivateKey(s);
		} catch (Throwable e) {
            // Throwable rather than Exception, so errors raised during encoding or import also
            // surface as InvalidKeySpecException.
            throw new InvalidKeySpecException(e);
		}
	}

	/**
	 * Converts an extractable Brivira EC key to a java spec: a public key to an
	 * X509EncodedKeySpec and a private key to a PKCS8EncodedKeySpec.
	 */
	@Override
	protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec) throws InvalidKeySpecException {
		KeySpec briviraSpec = null;
		if (key == null) {
			throw new InvalidKeySpecException(MessageUtil.getError("INVALID_KEY_NULL"));
		}
		if (keySpec == null) {
			throw new InvalidKeySpecException(MessageUtil.getError("KEY_FACTORY_NULL_SPEC", "getKeySpec"));
		}

		if (!(key instanceof BriviraKey)) {
			throw new InvalidKeySpecException(MessageUtil.getError("KEY_FACTORY_NOT_BRIVIRA_KEY", "getKeySpec"));
		}
		BriviraKey briviraKey = (BriviraKey) key;

		// Extractability is checked before the key type is matched against the requested spec.
		if (!briviraKey.isExtractable()) {
			throw new InvalidKeySpecException(MessageUtil.getError("KEY_NOT_EXTRACTABLE"));
		}
		// The X509 branch is tried first. A request for KeySpec.class or EncodedKeySpec.class
		// therefore matches here, and a private key asked for that way is rejected as the wrong
		// key type.
		if (keySpec.isAssignableFrom(X509EncodedKeySpec.class)) {
			if (!(key instanceof BriviraECPublicKey)) {
				throw new InvalidKeySpecException(MessageUtil.getError("KEY_FACTORY_WRONG_KEY_TYPE", BriviraECPublicKey.class.getName(),
						key.getClass().getName()));
			}
			briviraSpec = new X509EncodedKeySpec(key.getEncoded());
		} else if (keySpec.isAssignableFrom(PKCS8EncodedKeySpec.class)) {
			if (!(key instanceof BriviraECPrivateKey)) {
				throw new InvalidKeySpecException(MessageUtil.getError("KEY_FACTORY_WRONG_KEY_TYPE", BriviraECPrivateKey.class.getName(),
						key.getClass().getName()));
			}
			briviraSpec = new PKCS8EncodedKeySpec(key.getEncoded());
		} else {
			throw new InvalidKeySpecException(MessageUtil.getError("UNSUPPORTED_KEY_SPEC", keySpec.getName()));
		}
		// The cast holds because each branch was chosen by T being assignable from the spec class
		// it builds.
		return (T)briviraSpec;
	}

	/**
	 * Translates an EC private key or public key from another provider into a
	 * Brivira key by importing it
	 */
	@Override
	protected Key engineTranslateKey(Key key) throws InvalidKeyException {
		if (!(key instanceof ECPrivateKey) && !(key instanceof ECPublicKey)) {
			throw new InvalidKeyException(MessageUtil.getError("KEY_FACTORY_WRONG_KEY_TYPE", "ECPublicKey or ECPrivateKey",
					key.getClass().getName()));
		}

        try {
        	Key k = key;
        	// A key that is already a Brivira key is returned unchanged. Any other EC key is
        	// imported into the HSM.
        	if (!(key instanceof BriviraKey)) {
        		k = ImportKey.importKey(key, null);
        	}
            return k;            
        } catch (Exception e) {
            throw new InvalidKeyException(e);
        }       
	}
}
