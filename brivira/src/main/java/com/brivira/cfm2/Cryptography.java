package com.brivira.cfm2;

import com.brivira.key.BriviraAESKey;
import com.brivira.key.BriviraDES3Key;
import com.brivira.key.BriviraKey;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

/** Cryptography operations interface including Symmetric Key Operations, Asymmetric Key Operations*/
public class Cryptography {
	
    /**
     * BT1 to PSS and the AES/DES int codes share numeric values. The AES/DES codes are also read
     * as CipherOperations ordinals by processAESDES.
     */
    @Deprecated
	public final static int BT1 = 0;
    
    @Deprecated
	public final static int BT2 = 1;
    
    @Deprecated
	public final static int OAEP = 2;
    
    @Deprecated
	public final static int PSS = 3;
	
    @Deprecated
	public final static int AES_ENCRYPT   = 1;
    
    @Deprecated
	public final static int AES_DECRYPT   = 2;
    
    @Deprecated
	public final static int DES_ENCRYPT   = 3;
    
    @Deprecated
	public final static int DES_DECRYPT   = 4;
		
    /**
     * Each constant's ordinal is what reaches the native processAESDES, so reordering or inserting
     * constants changes the code sent. The int codes 1 to 4 index this list: 1 is AES_ENCRYPT_CBC
     * and 4 is DES3_DECRYPT_CBC.
     */
    @Deprecated
	public static enum CipherOperations {
		INVALID_OPERATION, 
		AES_ENCRYPT_CBC ,
		AES_DECRYPT_CBC, 
		DES3_ENCRYPT_CBC, 
		DES3_DECRYPT_CBC,
		AES_ENCRYPT_ECB, 
		AES_DECRYPT_ECB, 
		DES3_ENCRYPT_ECB, 
		DES3_DECRYPT_ECB,
		AES_ENCRYPT_CTR, 
		AES_DECRYPT_CTR;
	}
	
    @Deprecated
	public static int processAESDES(int operation, byte[] input, byte[] output, byte[] iv, SecretKey sk) throws CFM2Exception {

        // Only the codes 1 to 4 pass, so values()[operation] stays in range and the int overload
        // only ever selects a CBC operation.
        if (!((operation == AES_ENCRYPT) ||
              (operation == AES_DECRYPT) ||
              (operation == DES_ENCRYPT) ||
              (operation == DES_DECRYPT))) {
            throw new IllegalArgumentException("operation not allowed");
        }
        return processAESDES(CipherOperations.values()[operation], input, output, iv, sk);
	}
	
    @Deprecated
	public static int processAESDES(CipherOperations operation, byte[] input, byte[] output, byte[] iv, SecretKey sk) throws CFM2Exception {

         // A null key fails both instanceof tests and is rejected here too.
         if (!(sk instanceof BriviraAESKey || sk instanceof BriviraDES3Key)) {
            throw new IllegalArgumentException("key object is invalid, it should be an instance of BriviraAESKey");            
        }
         
		 if (operation == CipherOperations.INVALID_OPERATION) {
            throw new IllegalArgumentException("operation not allowed");
        }
		 
         if (input == null || output == null)
             throw new IllegalArgumentException(
             "input or output cannot be null");
         
         // Output must already be allocated at the input's length; this method does not size it.
         if (input.length != output.length)
             throw new IllegalArgumentException("input and output have to be of same length");
         
         // Only CBC encryption is length-checked. AES needs a multiple of 16 bytes, so 32 passes
         // and 20 fails, and DES3 below needs a multiple of 8. Decryption, ECB and CTR lengths
         // reach the native call unchecked.
         if (operation == CipherOperations.AES_ENCRYPT_CBC && output.length%16 != 0){
        	 
        	 throw new IllegalArgumentException("input and output must be of block size");
         }
         
         if (operation == CipherOperations.DES3_ENCRYPT_CBC && output.length%8 != 0){
        	 
        	 throw new IllegalArgumentException("input and output must be of block size");
         }
                 
		long keyHandle = ((BriviraKey) sk).getHandle();
		
		// The session id comes from this LoginManager, and the same instance goes to the failure
		// handler.
		LoginManager lm = LoginManager.getInstanceWithLogin();
		int status = processAESDES(lm.getSessionid(), input, output, iv, keyHandle, operation.ordinal());
		// The operation name is added to the call label, for example "processAesDes -
		// AES_ENCRYPT_CBC".
		Util.handleCfm2Failure(lm, status, "processAesDes - " + operation.toString());
		return status;
	}
	    
    /**
     * Calling this overload directly skips getInstanceWithLogin and Util.handleCfm2Failure and
     * returns the raw native status.
     */
    @Deprecated
    public native static int processAESDES(int sessionId, byte[] input, byte[] output, byte[] iv, long keyHandle, int operation);

    /**
     * AES-KW(AES Key Wrap) method perform key wrap
     * @param  wrappingKey wrapping key handle specified as BriviraKey
	 * @param  keyData  byte[] source key value to wrap
	 * @return Output byte[] returns the wrapped data
     **/    
    
    @Deprecated
    public static byte[] aesWrap(BriviraKey wrappingKey, byte[] keyData) throws CFM2Exception{		

        // lengthOut[0] carries the size back from the first native call and is then used to size
        // the buffer passed to the second.
        int[]   lengthOut = new int[1];
        
        LoginManager lm = LoginManager.getInstanceWithLogin();
        // The first call passes a null output so that only the required length comes back. Its
        // status goes to handleCfm2ShortBuffer, not handleCfm2Failure.
        int status = aesWrap(lm.getSessionid(),wrappingKey.getHandle(),keyData,null,lengthOut);
        Util.handleCfm2ShortBuffer(lm, status, "aesWrap for size");
        
        byte[] wrappedBytes = new byte[lengthOut[0]];  
        // Both calls use the same session and key. The returned array keeps the length reported by
        // the first call and is not trimmed to what the second call reports.
        status = aesWrap(lm.getSessionid(),wrappingKey.getHandle(),keyData,wrappedBytes,lengthOut);
        Util.handleCfm2Failure(lm, status, "aesWrap");
        
        return wrappedBytes;
    }
    
    /***
    * @param  session  int handle to HSM session
	* @param  wrappingKey long handle identifies which AES key to use to perform the key wrap
	* @param  keyData  byte[] source key value to wrap
	* @param  output  byte[] output to hold wrapped data
	* @param  lengthOut  length provide the original array length of the bytes and returned resultant  length
    **/
    private native static int aesWrap(int session, long wrappingKey, byte[] keyData,byte[] output, int[] lengthOut);

    
    /**
     * @param  opmode     integer defines should perform encryption (1) or decryption
	 * @param  input      byte[] data to encrypt or decrypt.
	 * @param  output     byte[] encrypted/decrypted data will be saved here.
	 * @param  aad        byte[] used to determine the authentication tag
	 * @param  aadTag     byte[] authentication tag.
	 * @param  aadTagOut  byte[] authentication tag.
	 * @param  currentIv  byte[] Initialization vector.
	 * @param  sk         SecretKey symmetric key for encrypt / decrypt content using GCM mode. 
	 * @return  status code
     **/
    @Deprecated
    public static int processAESGCM(int opmode, byte[] input, byte[] output, byte[] aad, byte[] aadTag, byte[] aadTagOut, byte[] currentIv, SecretKey sk) throws  CFM2Exception{

    	// The native call fills outputLenOut, but this method does not return it to the caller.
    	int[] outputLenOut = new int[1]; 
    	
		if (sk == null || !(sk instanceof BriviraAESKey)) {
            throw new IllegalArgumentException("key object is invalid, it should be an instance of BriviraAESKey");
        }
        
		
        // Any opmode other than Cipher.ENCRYPT_MODE is treated as decryption.
        CipherOperations operation = opmode == Cipher.ENCRYPT_MODE ? CipherOperations.AES_ENCRYPT_CBC : CipherOperations.AES_DECRYPT_CBC;
		long keyHandle = ((BriviraKey) sk).getHandle();
		
		LoginManager lm = LoginManager.getInstanceWithLogin();
		int status = processAESGCM(lm.getSessionid(), operation.ordinal(), input,output,outputLenOut,aad,aadTag,aadTagOut,currentIv,keyHandle);
		Util.handleCfm2Failure(lm, status, "processAesGCM");
		return status;
    }
    
    private native static int processAESGCM(int session, int operation, byte[] input, byte[] output, int[] outputLenOut, byte[] aad, byte[] aadTag, byte[] aadTagOut, byte[] currentIv, long keyHandle);

    

    /**
     * rsaSign  signs data using PKCS1v15 padding.
     * @param  keyHandle    long - handle of the key on the HSM.
     * @param  modLength    Integer - modulus length.
     * @param  data         byte[] - data to sign.
     * @param  resultOut    byte[] - out data after signed.
     **/
    @Deprecated
    public static int rsaSign(long keyHandle, int modLength, byte[] data, byte[] resultOut) throws CFM2Exception {
        
    	LoginManager lm = LoginManager.getInstanceWithLogin();
		// Signing goes through the PKCS1v15 encrypt native with mode 0, while pkcs1v15Enc passes 1
		// on the same native. A failure is reported as noneWithRSASign.
		int status = pkcs1v15Enc(lm.getSessionid(), keyHandle, modLength, 0, data, resultOut);
		Util.handleCfm2Failure(lm, status, "noneWithRSASign");
		return status;
    }
    
    /**
     * modExpEnc performs mod expo encryption
     * @param  key          BriviraKey - key to use.
     * @param  modLength    Integer - modulus length.
     * @param  data         byte[] - data to encrypt.
     * @param  resultOut    byte[] - out data after encryption.
     **/
    @Deprecated
    public static int modExpEnc(BriviraKey key, int modLength, byte[] data, byte[] resultOut) throws CFM2Exception {

    	LoginManager lm = LoginManager.getInstanceWithLogin();
		int status = modExpEnc(lm.getSessionid(), key.getHandle(), modLength, data, resultOut);
		Util.handleCfm2Failure(lm, status, "modExpEnc");
		return status;
    }
    
    private native static int modExpEnc(int sessionId, long keyHandle, int modLength, byte[] data, byte[] resultOut);	
    

    /**
     * modExpDec performs mod expo Decryption
     * @param  key          BriviraKey - key to use.
     * @param  modLength    Integer - modulus length.
     * @param  data         byte[] - data that was encrypted.
     * @param  resultOut    byte[] - out data after decryption.
     **/
    @Deprecated
    public static int modExpDec(BriviraKey key, int modLength, byte[] data, byte[] resultOut) throws CFM2Exception {

    	LoginManager lm = LoginManager.getInstanceWithLogin();
		int status = modExpDec(lm.getSessionid(), key.getHandle(), modLength, data, resultOut);
		Util.handleCfm2Failure(lm, status, "modExpDec");
		return status;
    }
    
    private native static int modExpDec(int sessionId, long keyHandle, int modLength, byte[] data, byte[] resultOut);	
    
    

    /**
     * pkcs1v15Enc encrypts data using PKCS1v15 padding.
     * @param  keyHandle    long - handle of the key on the HSM.
     * @param  modLength    Integer - modulus length.
     * @param  data         byte[] - data to encrypt.
     * @param  resultOut    byte[] - out data after encryption.
     **/
    @Deprecated
    public static int pkcs1v15Enc(long keyHandle, int modLength, byte[] data, byte[] resultOut) throws CFM2Exception {
        
    	LoginManager lm = LoginManager.getInstanceWithLogin();
		// Mode 1 selects encryption; rsaSign uses 0 on the same native.
		int status = pkcs1v15Enc(lm.getSessionid(), keyHandle, modLength, 1, data, resultOut);
		Util.handleCfm2Failure(lm, status, "pkcs1v15Enc");
		return status;
    }
    
    private native static int pkcs1v15Enc(int sessionId, long keyHandle, int modLength, int mode, byte[] data, byte[] resultOut);	
    
    

    /**
     * rsaVerify verifies a signature using PKCS1v15 padding.
     * @param  keyHandle          long - handle of the key on the HSM.
     * @param  modLength          Integer - modulus length.
     * @param  data               byte[] - signature data.
     * @param  resultOut          byte[] - out data after verification.
     * @param  resultOutLength    Integer[1] - returns output buffer size.
     **/    
    @Deprecated
    public static int rsaVerify(long keyHandle, int modLength, byte[] data, byte[] resultOut, int[] resultOutLength)
            throws CFM2Exception {
        
		LoginManager lm = LoginManager.getInstanceWithLogin();
		// Verification uses the PKCS1v15 decrypt native with mode 0, while pkcs1v15Dec passes 1.
		// resultOutLength[0] returns the written size.
		int status = pkcs1v15Dec(lm.getSessionid(), keyHandle, modLength, 0, data, resultOut, resultOutLength);
		Util.handleCfm2Failure(lm, status, "noneWithRSAVerify");
        return status;
    }

    /**
     * pkcs1v15Dec decrypts data using PKCS1v15 padding.
     * @param  keyHandle          long - handle of the key on the HSM.
     * @param  modLength          Integer - modulus length.
     * @param  data               byte[] - data that was encrypted.
     * @param  resultOut          byte[] - out data after decryption.
     * @param  resultOutLength    Integer[1] - returns output buffer size.
     **/
    @Deprecated
    public static int pkcs1v15Dec(long keyHandle, int modLength, byte[] data, byte[] resultOut, int[] resultOutLength)
            throws CFM2Exception {
        
		LoginManager lm = LoginManager.getInstanceWithLogin();
		// Mode 1 selects decryption; rsaVerify uses 0 on the same native.
		int status = pkcs1v15Dec(lm.getSessionid(), keyHandle, modLength, 1, data, resultOut, resultOutLength);
		Util.handleCfm2Failure(lm, status, "pkcs1v15Dec");
        return status;
    }
    
    private native static int pkcs1v15Dec(int sessionId, long keyHandle, int modLength, int mode, byte[] data, byte[] resultOut, int[] responseLengthOut);

    
    /**
     * pkcs1v22Enc encrypts data using PKCS1v22 padding.
     * @param  keyHandle          long - handle of the key on the HSM.
     * @param  modLength          Integer - modulus length.
     * @param  hashType           Integer - hash type used for the padding. 
     * @param  data               byte[] - data to encrypt.
     * @param  resultOut          byte[] - out data after encryption.
     **/
    @Deprecated
    public static int pkcs1v22Enc(long keyHandle, int modLength, int hashType, byte[] data, byte[] resultOut)
            throws CFM2Exception {
        
		LoginManager lm = LoginManager.getInstanceWithLogin();
		// hashType is passed in the native's mode position.
		int status = pkcs1v22Enc(lm.getSessionid(), keyHandle, modLength, hashType, data, resultOut);
		Util.handleCfm2Failure(lm, status, "pkcs1v22Enc");
        return status;
    }
    
    private native static int pkcs1v22Enc(int sessionId, long keyHandle, int modLength, int mode, byte[] data, byte[] resultOut);
    
    /**
     * pkcs1v22Dec decrypts data using PKCS1v22 padding.
     * @param   keyHandle          long - handle of the key on the HSM.
     * @param   modLength          Integer - modulus length.
     * @param   hashType           Integer - hash type used for the padding. 
     * @param   data               byte[] - input data that was encrypted.
     * @param   resultOut          byte[] - out data after decryption.
     * @param   resultOutLength    int[1] - size of output buffer
     **/
    @Deprecated
    public static int pkcs1v22Dec(long keyHandle, int modLength, int hashType, byte[] data, byte[] resultOut, int[] resultOutLength)
            throws CFM2Exception {
        
    	LoginManager lm = LoginManager.getInstanceWithLogin();
		// As in pkcs1v22Enc, hashType goes in the native's mode position.
		int status = pkcs1v22Dec(lm.getSessionid(), keyHandle, modLength, hashType, data, resultOut, resultOutLength);
		Util.handleCfm2Failure(lm, status, "pkcs1v22Dec");
        return status;
    }
    
    private native static int pkcs1v22Dec(int sessionId, long keyHandle, int modLength, int mode, byte[] data, byte[] resultOut, int[] responseLengthOut);
    
    /**
     * ECDH performs Elliptic curve Diffie-Hellman key agreement
     * @param   cid                Integer - Curve ID 
     * @param   prime              byte[] - curve prime
     * @param   peerPubX           byte[] - peer public Key X
     * @param   peerPubY           byte[] - peer public Key Y
     * @param   privKeyHandle      long - private Key Handle 
     * @param   pubX               byte[] - public Key X
     * @param   pubY               byte[] - public Key Y
     **/
    @Deprecated
    public static int ecdhAgreement(int cid, byte[] prime, byte[] peerPubX, byte[] peerPubY, long privKeyHandle, byte[] pubX, byte[] pubY)
    throws CFM2Exception {
        
    	LoginManager lm = LoginManager.getInstanceWithLogin();
    	int status = ecdhAgreement(lm.getSessionid(), cid, prime, peerPubX, peerPubY, privKeyHandle, pubX, pubY);
		Util.handleCfm2Failure(lm, status, "ecdhAgreement");
        return status;
    }

    /**
     * Calling this overload directly skips getInstanceWithLogin and Util.handleCfm2Failure and
     * returns the raw native status.
     */
    @Deprecated
    public native static int ecdhAgreement(int sessionId, int cid, byte[] prime, byte[] peerPubX, byte[] peerPubY, long privKeyHandle, byte[] pubX, byte[] pubY);

}
