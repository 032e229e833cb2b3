package com.brivira.cfm2;

import com.brivira.key.BriviraAESKey;
import com.brivira.key.BriviraDES3Key;
import com.brivira.key.BriviraECPrivateKey;
import com.brivira.key.BriviraECPublicKey;
import com.brivira.key.BriviraGenericSecretKey;
import com.brivira.key.BriviraKey;
import com.brivira.key.BriviraKeyAttributes;
import com.brivira.key.BriviraRSAPrivateKey;
import com.brivira.key.BriviraRSAPublicKey;

import java.math.BigInteger;
import java.security.KeyPair;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class provides functionality for generating various Brivira keys
 *
 */
public class Generator {
    private static final Logger logger = LogManager.getLogger("Generator");


    /**
     * Generates an EC key pair on the HSM for the given curve id.
     *
     * @param curveId the id of the curve to use
     * @param publicLabel the label to assign to the generated public key
     * @param privateLabel the label to assign to the generated private key
     * @param extractable the extractability to set for the generated keys
     * @param persist the persistence of the generated keys
     * @return the generated key pair
     * @throws CFM2Exception if the HSM call fails
     */
    @Deprecated
    public static KeyPair generateECKeyPair(int curveId, String publicLabel,
                                            String privateLabel, boolean extractable, boolean persist)
            throws CFM2Exception {

        // Single-element arrays act as out-parameters that the native call fills with the new key
        // handles.
        long[] privateKeyHandleOut = new long[1];
        long[] publicKeyHandleOut = new long[1];
        BriviraECPrivateKey privateKey = null;
        BriviraECPublicKey  publicKey = null;
        BriviraKeyAttributes attrs = null;

        LoginManager lm = LoginManager.getInstanceWithLogin();
        int status = generateECKeyPair(lm.getSessionid(),  curveId,
                publicLabel, privateLabel, extractable, persist, publicKeyHandleOut, privateKeyHandleOut);

        // The handle arrays are read only after the status has been passed to handleCfm2Failure.
        // Until a successful native call fills them, they hold 0.
        Util.handleCfm2Failure(lm, status, "generateECKeyPair");

        // Each key gets its own attribute object, built from what Util.getKeyAttributes returns
        // for its handle rather than from the method arguments. The private key is read first.
        attrs = new BriviraKeyAttributes(Util.getKeyAttributes(privateKeyHandleOut[0]));
        privateKey = new BriviraECPrivateKey(privateKeyHandleOut[0], attrs);

        attrs = new BriviraKeyAttributes(Util.getKeyAttributes(publicKeyHandleOut[0]));
        publicKey = new BriviraECPublicKey(publicKeyHandleOut[0], attrs);

        // KeyPair takes the public key first, then the private key.
        return new KeyPair(publicKey, privateKey);
    }

    private native static int generateECKeyPair(int sessionId, int curveId,
                                                String publicLabel, String privateLabel,
                                                boolean extractable, boolean persist,
                                                long[] publicKeyHandleOut,
                                                long[] privateKeyHandleOut);


    /**
     *
     * @param strength strength of the RSA keys to generate.
     * @param publicExponent the public exponent value to use
     * @param publicLabel the label to assign to the generated public key
     * @param privateLabel the label to assign to the generated private key
     * @param extractable the extractability to set for the generated keys
     * @param persist the persistence of the generated keys
     * @return the generated key pair
     * @throws CFM2Exception if the HSM call fails
     */
    @Deprecated
    public static KeyPair generateRSAKeyPair(int strength, BigInteger publicExponent,
                                             String publicLabel, String privateLabel, boolean extractable,
                                             boolean persist)
            throws CFM2Exception {

        long[] privateKeyHandleOut = new long[1];
        long[] publicKeyHandleOut = new long[1];
        BriviraRSAPrivateKey privateKey = null;
        BriviraRSAPublicKey  publicKey = null;
        BriviraKeyAttributes attrs = null;

        LoginManager lm = LoginManager.getInstanceWithLogin();
        // publicExponent.intValue() keeps only the low 32 bits. 65537 passes unchanged, a larger
        // exponent is truncated, and a null exponent throws NullPointerException after login has
        // already happened.
        int status = generateRSAKeyPair(lm.getSessionid(),
                strength, publicExponent.intValue(), publicLabel,
                privateLabel, extractable, persist, publicKeyHandleOut,
                privateKeyHandleOut);

        Util.handleCfm2Failure(lm, status, "generateRSAKeyPair");

        // As in generateECKeyPair, the attributes are read back from the HSM per handle only after
        // the status check.
        attrs = new BriviraKeyAttributes(Util.getKeyAttributes(privateKeyHandleOut[0]));
        privateKey = new BriviraRSAPrivateKey(privateKeyHandleOut[0], attrs);


        attrs = new BriviraKeyAttributes(Util.getKeyAttributes(publicKeyHandleOut[0]));
        publicKey = new BriviraRSAPublicKey(publicKeyHandleOut[0], attrs);

        return new KeyPair(publicKey, privateKey);
    }

    private native static int generateRSAKeyPair(int sessionId, int strength,
                                                 int publicExponent,
                                                 String publicLabel, String privateLabel,
                                                 boolean extractable, boolean persist,
                                                 long[] publicKeyHandleOut,
                                                 long[] privateKeyHandleOut);


    @Deprecated
    public static BriviraKey generateAESKey(int length, String label, boolean extractable,
                                           boolean persist) throws CFM2Exception {
        long[] keyHandleOut = new long[1];

        LoginManager lm = LoginManager.getInstanceWithLogin();
        int status =  generateAESKey(lm.getSessionid(), length, label,
                                extractable, persist, keyHandleOut);
        
        Util.handleCfm2Failure(lm, status, "generateAESKey");        

        // Unlike the key pairs, this key object is built from the caller's arguments, not from
        // attributes read back from the HSM. The length is passed on as given, without rounding.
        return new BriviraAESKey(length, keyHandleOut[0], label, extractable, persist);
    }

    private native static int generateAESKey(int sessionId, int length, String label,
                                             boolean extractable, boolean persist,
                                             long[] keyHandleOut);

    @Deprecated
    public static BriviraDES3Key generateDESKey(String label, boolean extractable,
    										  boolean persist) throws CFM2Exception {
    	
        long[] keyHandleOut = new long[1];
        
		LoginManager lm = LoginManager.getInstanceWithLogin();
		int status = generateDESKey(lm.getSessionid(), label, extractable, persist, keyHandleOut);
		
		Util.handleCfm2Failure(lm, status, "generate3DESKey");
        
        // The DES3 key carries no length; the native call and the key object take only the label
        // and the flags.
        return new BriviraDES3Key(keyHandleOut[0], label, extractable, persist);
    }

    private native static int generateDESKey(int sessionId, String label,
                                             boolean extractable, boolean persist,
                                             long[] keyHandleOut);
    
    
    /**
 	 * generateGenericSecretKey function generates generic secret key
 	 * 
  	 * @param   length     integer specifying the key length.
  	 * @param   label      String specifying unique label to be associated to key.
  	 * @param   extractable boolean specifying whether the key is extractable.
  	 * @param   persist boolean specfifying whether the key is persistent.
  	 
 	 * @return  BriviraKey object specifying the key.
 	 *  throws CFM2Exception
      */
    @Deprecated
    public static BriviraKey generateGenericSecretKey(int length, String label, boolean extractable,
            boolean persist) throws CFM2Exception {
    	
    	// round the length up to a multiple of 8
    	length = ((length+7)/8)*8;
    	
    	long[] keyHandleOut = new long[1];
    	
		LoginManager lm = LoginManager.getInstanceWithLogin();
		// For a length above Integer.MAX_VALUE - 7, the rounding sum wraps and the length sent
		// here is negative.
		int status = generateGenericSecretKey(lm.getSessionid(), length, label,
				extractable, persist, keyHandleOut);
		
		Util.handleCfm2Failure(lm, status, "generateSecretKey");
		
		// The rounded length, not the caller's value, is sent to the HSM and recorded in the key.
		// For example, 13 becomes 16, 16 stays 16, and 0 stays 0.
		return new BriviraGenericSecretKey(length, keyHandleOut[0], label, extractable, persist);
	}

    
    private native static int generateGenericSecretKey(int sessionId, int length, String label,
                                             boolean extractable, boolean persist,
                                             long[] keyHandleOut);
}
