package com.brivira.cfm2;

import com.brivira.key.BriviraECKey;
import com.brivira.key.BriviraKey;
import com.brivira.key.BriviraRSAKey;

import java.util.Arrays;

/** Signature operations on the HSM: ECDSA and RSA-PSS over a digest computed beforehand.*/
public class Signatures {

	/** Mechanism codes of the sign and verify natives. */
	private static final int MECH_ECDSA = 1;
	private static final int MECH_RSA_PSS = 2;

	/**
	 * ecdsaSign signs a digest with an EC private key.
	 * @param  key   BriviraKey - the EC private key.
	 * @param  data  byte[] - the digest, fitted to the curve's prime length.
	 * @return the DER encoded signature (SEQUENCE of r and s).
	 **/
	public static byte[] ecdsaSign(BriviraKey key, byte[] data) throws CFM2Exception {
		// A DER signature is at most 2 * prime length + 8 bytes.
		byte[] signature = new byte[2 * ((BriviraECKey) key).getCurvePrimeBytes() + 16];
		int[] lengthOut = new int[1];

		LoginManager lm = LoginManager.getInstanceWithLogin();
		int status = sign(lm.getSessionid(), MECH_ECDSA, key.getHandle(), -1, data, signature, lengthOut);
		Util.handleCfm2Failure(lm, status, "ecdsaSign");
		return Arrays.copyOf(signature, lengthOut[0]);
	}

	/**
	 * ecdsaVerify verifies a signature of a digest with an EC public key.
	 * @param  key        BriviraKey - the EC public key.
	 * @param  data       byte[] - the digest, fitted to the curve's prime length.
	 * @param  signature  byte[] - the DER encoded signature.
	 * @return true when the signature is valid.
	 * @throws CFM2Exception status 64 when the signature does not verify.
	 **/
	public static boolean ecdsaVerify(BriviraKey key, byte[] data, byte[] signature) throws CFM2Exception {
		LoginManager lm = LoginManager.getInstanceWithLogin();
		int status = verify(lm.getSessionid(), MECH_ECDSA, key.getHandle(), -1, data, signature);
		Util.handleCfm2Failure(lm, status, "ecdsaVerify");
		return true;
	}

	/**
	 * rsaSignPSS signs a digest with RSASSA-PSS (MGF1 with the same hash, salt as long as the hash).
	 * @param  key          BriviraRSAKey - the RSA private key.
	 * @param  hashType     int - hash type code of the digest.
	 * @param  modulusSize  int - modulus length in bytes.
	 * @param  data         byte[] - the digest.
	 * @param  output       byte[] - receives the signature, modulusSize bytes.
	 * @return status code
	 **/
	public static int rsaSignPSS(BriviraRSAKey key, int hashType, int modulusSize, byte[] data, byte[] output)
			throws CFM2Exception {
		int[] lengthOut = new int[1];

		LoginManager lm = LoginManager.getInstanceWithLogin();
		int status = sign(lm.getSessionid(), MECH_RSA_PSS, key.getHandle(), hashType, data, output, lengthOut);
		Util.handleCfm2Failure(lm, status, "rsaSignPSS");
		return status;
	}

	/**
	 * rsaVerifyPSS verifies an RSASSA-PSS signature of a digest.
	 * @param  key          BriviraRSAKey - the RSA public key.
	 * @param  hashType     int - hash type code of the digest.
	 * @param  modulusSize  int - modulus length in bytes.
	 * @param  data         byte[] - the digest.
	 * @param  signature    byte[] - the signature.
	 * @return true when the signature is valid.
	 * @throws CFM2Exception status 27 when the signature does not verify.
	 **/
	public static boolean rsaVerifyPSS(BriviraRSAKey key, int hashType, int modulusSize, byte[] data, byte[] signature)
			throws CFM2Exception {
		LoginManager lm = LoginManager.getInstanceWithLogin();
		int status = verify(lm.getSessionid(), MECH_RSA_PSS, key.getHandle(), hashType, data, signature);
		Util.handleCfm2Failure(lm, status, "rsaVerifyPSS");
		return true;
	}

	/**
	 * @param  sessionId     int - HSM session.
	 * @param  mechanism     int - 1 ECDSA, 2 RSA-PSS.
	 * @param  keyHandle     long - the private key.
	 * @param  hashType      int - hash type code of the digest (RSA-PSS).
	 * @param  data          byte[] - the digest.
	 * @param  signatureOut  byte[] - receives the signature.
	 * @param  lengthOut     int[1] - returns the signature length.
	 */
	private native static int sign(int sessionId, int mechanism, long keyHandle, int hashType, byte[] data,
			byte[] signatureOut, int[] lengthOut);

	/**
	 * @param  sessionId  int - HSM session.
	 * @param  mechanism  int - 1 ECDSA, 2 RSA-PSS.
	 * @param  keyHandle  long - the public key.
	 * @param  hashType   int - hash type code of the digest (RSA-PSS).
	 * @param  data       byte[] - the digest.
	 * @param  signature  byte[] - the signature to check.
	 */
	private native static int verify(int sessionId, int mechanism, long keyHandle, int hashType, byte[] data,
			byte[] signature);
}
