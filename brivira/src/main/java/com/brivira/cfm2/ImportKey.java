package com.brivira.cfm2;

import com.brivira.key.BriviraKey;
import com.brivira.key.BriviraKeyAttributes;
import com.brivira.key.parameter.BriviraECKeyDomainParameters;
import com.brivira.key.parameter.BriviraKeyGenAlgorithmParameterSpec;
import com.brivira.utils.MessageUtil;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.SecretKey;

/**
 * Brings the material of keys from outside the HSM into the HSM and returns the matching Brivira
 * key objects. Secret keys go in as their raw value, private keys as PKCS#8 and public keys as
 * X.509 encodings.
 */
public class ImportKey {

	/**
	 * Imports a key for use in one operation: without a spec it gets a generated label and is
	 * neither extractable nor persistent.
	 * @param  key   Key - a secret, RSA or EC key of another provider.
	 * @param  spec  BriviraKeyGenAlgorithmParameterSpec - label and flags, or null.
	 * @return the Brivira key.
	 */
	public static Key implicitImportKey(Key key, BriviraKeyGenAlgorithmParameterSpec spec) throws InvalidKeyException {
		if (spec == null) {
			spec = new BriviraKeyGenAlgorithmParameterSpec(BriviraKeyGenAlgorithmParameterSpec.generateLabel(null, "implicit"),
					false, false);
		}
		return importKey(key, spec);
	}

	/**
	 * Imports a key: without a spec it gets a generated label, is extractable and not persistent.
	 * @param  key   Key - a secret, RSA or EC key of another provider.
	 * @param  spec  BriviraKeyGenAlgorithmParameterSpec - label and flags, or null.
	 * @return the Brivira key.
	 */
	public static Key importKey(Key key, BriviraKeyGenAlgorithmParameterSpec spec) throws InvalidKeyException {
		if (key == null) {
			throw new InvalidKeyException(MessageUtil.getError("INVALID_KEY_NULL"));
		}
		int keyClass;
		int keyType;
		byte[] keyData;
		if (key instanceof SecretKey) {
			keyClass = BriviraKeyAttributes.CLASS_SECRET_KEY;
			keyType = Util.getSecretKeyType(key.getAlgorithm());
			keyData = key.getEncoded();
		} else if (key instanceof RSAPublicKey) {
			keyClass = BriviraKeyAttributes.CLASS_PUBLIC_KEY;
			keyType = BriviraKeyAttributes.KEY_TYPE_RSA;
			keyData = Util.getRSAPublicKeyEncoded(((RSAPublicKey) key).getModulus(), ((RSAPublicKey) key).getPublicExponent());
		} else if (key instanceof ECPublicKey) {
			int nid = BriviraECKeyDomainParameters.getCurveNIdFromSpec(((ECPublicKey) key).getParams());
			if (nid == -1) {
				throw new InvalidKeyException(MessageUtil.getError("EC_UNSUPPORTED_CURVE"));
			}
			keyClass = BriviraKeyAttributes.CLASS_PUBLIC_KEY;
			keyType = BriviraKeyAttributes.KEY_TYPE_EC;
			keyData = Util.getECPublicKeyEncoded(((ECPublicKey) key).getW(), nid);
		} else if (key instanceof RSAPrivateKey || key instanceof ECPrivateKey) {
			if (!"PKCS#8".equalsIgnoreCase(key.getFormat())) {
				throw new InvalidKeyException(MessageUtil.getError("UNSUPPORTED_KEY_SPEC", key.getFormat()));
			}
			keyClass = BriviraKeyAttributes.CLASS_PRIVATE_KEY;
			keyType = key instanceof RSAPrivateKey ? BriviraKeyAttributes.KEY_TYPE_RSA : BriviraKeyAttributes.KEY_TYPE_EC;
			keyData = key.getEncoded();
		} else {
			throw new InvalidKeyException(MessageUtil.getError("UNSUPPORTED_KEY_TYPE"));
		}
		if (keyData == null) {
			throw new InvalidKeyException(MessageUtil.getError("KEY_NOT_EXTRACTABLE"));
		}
		try {
			return importKey(keyClass, keyType, keyData, spec);
		} catch (CFM2Exception e) {
			throw new InvalidKeyException(e);
		}
	}

	/**
	 * Imports an EC public key.
	 * @param  keySpec  ECPublicKeySpec - point and curve parameters of a supported curve.
	 * @return the Brivira public key.
	 */
	public static PublicKey importECPublicKey(ECPublicKeySpec keySpec) throws CFM2Exception, InvalidKeySpecException {
		int nid = BriviraECKeyDomainParameters.getCurveNIdFromSpec(keySpec.getParams());
		if (nid == -1) {
			throw new InvalidKeySpecException(MessageUtil.getError("EC_UNSUPPORTED_CURVE"));
		}
		return (PublicKey) importKey(BriviraKeyAttributes.CLASS_PUBLIC_KEY, BriviraKeyAttributes.KEY_TYPE_EC,
				Util.getECPublicKeyEncoded(keySpec.getW(), nid), null);
	}

	/**
	 * Imports an EC private key.
	 * @param  keySpec  PKCS8EncodedKeySpec - the PKCS#8 encoding.
	 * @return the Brivira private key.
	 */
	public static PrivateKey importECPrivateKey(PKCS8EncodedKeySpec keySpec) throws CFM2Exception {
		return (PrivateKey) importKey(BriviraKeyAttributes.CLASS_PRIVATE_KEY, BriviraKeyAttributes.KEY_TYPE_EC,
				keySpec.getEncoded(), null);
	}

	/**
	 * Imports an RSA public key.
	 * @param  keySpec  RSAPublicKeySpec - modulus and public exponent.
	 * @return the Brivira public key.
	 */
	public static PublicKey importRSAPublicKey(RSAPublicKeySpec keySpec) throws CFM2Exception {
		return (PublicKey) importKey(BriviraKeyAttributes.CLASS_PUBLIC_KEY, BriviraKeyAttributes.KEY_TYPE_RSA,
				Util.getRSAPublicKeyEncoded(keySpec.getModulus(), keySpec.getPublicExponent()), null);
	}

	/**
	 * Imports an RSA private key.
	 * @param  keySpec  KeySpec - an RSAPrivateCrtKeySpec or a PKCS8EncodedKeySpec.
	 * @return the Brivira private key.
	 */
	public static PrivateKey importRSAPrivateKey(KeySpec keySpec) throws CFM2Exception, InvalidKeySpecException {
		byte[] keyData;
		if (keySpec instanceof PKCS8EncodedKeySpec) {
			keyData = ((PKCS8EncodedKeySpec) keySpec).getEncoded();
		} else {
			try {
				keyData = KeyFactory.getInstance("RSA", "SunRsaSign").generatePrivate(keySpec).getEncoded();
			} catch (InvalidKeySpecException e) {
				throw e;
			} catch (GeneralSecurityException e) {
				throw new InvalidKeySpecException(e);
			}
		}
		return (PrivateKey) importKey(BriviraKeyAttributes.CLASS_PRIVATE_KEY, BriviraKeyAttributes.KEY_TYPE_RSA, keyData, null);
	}

	/**
	 * Imports key material; a null spec gives a generated label, extractable, not persistent.
	 */
	private static BriviraKey importKey(int keyClass, int keyType, byte[] keyData, BriviraKeyGenAlgorithmParameterSpec spec)
			throws CFM2Exception {
		if (spec == null) {
			spec = new BriviraKeyGenAlgorithmParameterSpec(BriviraKeyGenAlgorithmParameterSpec.generateLabel(null, "imported"),
					true, false);
		}
		long[] keyHandleOut = new long[1];

		LoginManager lm = LoginManager.getInstanceWithLogin();
		int status = importKey(lm.getSessionid(), keyClass, keyType, keyData, spec.getLabel(), spec.isExtractable(),
				spec.isPersistant(), keyHandleOut);
		Util.handleCfm2Failure(lm, status, "importKey");
		return Util.getBriviraKey(keyHandleOut[0]);
	}

	/**
	 * @param  sessionId     int - HSM session.
	 * @param  keyClass      int - class of the new key (2 public, 3 private, 4 secret).
	 * @param  keyType       int - type of the new key.
	 * @param  keyData       byte[] - raw value, PKCS#8 or X.509 encoding.
	 * @param  label         String - label of the new key.
	 * @param  extractable   boolean - whether the new key is extractable.
	 * @param  persist       boolean - whether the new key is persistent.
	 * @param  keyHandleOut  long[1] - returns the handle of the new key.
	 */
	private native static int importKey(int sessionId, int keyClass, int keyType, byte[] keyData, String label,
			boolean extractable, boolean persist, long[] keyHandleOut);
}
