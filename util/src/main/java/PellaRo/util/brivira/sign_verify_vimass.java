/*
 * Round-trip signing test: registers the Brivira provider and logs in, then fills 16000 random
 * bytes and generates an RSA key pair. It persists the private key, rebuilds it from its handle
 * and signs with SHA256withRSA. It then verifies with the public key and prints the outcome. Setup
 * errors and signing errors are caught and printed separately, so nothing propagates to the
 * caller.
 */
package PellaRo.util.brivira;

import com.brivira.cfm2.CFM2Exception;
import com.brivira.cfm2.LoginManager;
import com.brivira.cfm2.Util;
import com.brivira.key.BriviraKey;
import com.brivira.key.BriviraKeyAttributes;
import com.brivira.key.BriviraRSAPrivateKey;
import com.brivira.provider.BriviraProvider;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.util.Random;

public class sign_verify_vimass {

	public static void runTest() {
		try {
			Security.addProvider(new BriviraProvider());
		} catch (Exception ex) {
			// No Brivira security provider present
			System.out.println(ex);
			return;

		}

		try {

			LoginManager lm = LoginManager.getInstance();

			
			lm.loadNative();
			lm.login("PARTITION_1", "crypto_user", "<CRYPTO_USER_PASSWORD>");
			//Get Application ID

			lm.getAppid();


			//Get Session ID

			lm.getSessionid();
			
			// The payload content is irrelevant; an unseeded Random just supplies 16000 bytes to
			// sign.
			byte[] bytes = new byte[16000];
			
			Random r = new Random();
			r.nextBytes(bytes);
			
			System.out.println("bytes.length"+bytes.length);

			KeyPair keyPair = generateRSAKeyPair();
			
			// The key is persisted before its handle is read, so the later lookup resolves a
			// stored key.
			Util.persistKey((BriviraKey)keyPair.getPrivate());

			try {
				
			    
			    
			    BriviraKey ckey= (BriviraKey)keyPair.getPrivate();
				
				long keyHandleId = ckey.getHandle();
				
				// Signing goes through the key rebuilt from its handle and attributes rather than
				// the generated object; getKey returns null if the handle is not an RSA private
				// key.
				PrivateKey privateKey = getKey(keyHandleId);
				
				PublicKey publickey=keyPair.getPublic();
				
				byte[] retval=generatePKCs1dot5signature(privateKey,bytes);
				
				System.out.println("retval.length"+retval.length);
				
				// A false result prints "verify failed"; exceptions from signing or verifying go
				// to the inner catch instead.
				boolean verify=verifyPKCS1dot5Signature(publickey, bytes, retval);

				 if(!verify) {
				        System.out.println( "verify failed");
				 } else{
					 System.out.println("verify passed");
				 }

			} catch (Exception e) {
				System.out.println("Verify test Failed");

				System.out.println(e.getMessage());
				
				e.printStackTrace();

			}
		}

		catch (Exception e) {

			System.out.println("test Failed");

			System.out.println(e.getMessage());
			
			e.printStackTrace();

		}

	}

	/**
	 * Reads the key attributes for the handle and wraps them in a BriviraRSAPrivateKey only when
	 * both the key type is RSA and the class is private key; any other combination returns null.
	 */
	public static BriviraRSAPrivateKey getKey(long keyHandleId)throws CFM2Exception {
		BriviraRSAPrivateKey privKey;
		// get the current key's attributes to briefly check it's an RSA
		// key.
		byte[] keyAttribute = Util.getKeyAttributes(keyHandleId);
		BriviraKeyAttributes cka = new BriviraKeyAttributes(
				keyAttribute);
		if (cka.getKeyType() == BriviraKeyAttributes.KEY_TYPE_RSA
				&& cka.getKeyClass() == BriviraKeyAttributes.CLASS_PRIVATE_KEY) {
			privKey = new BriviraRSAPrivateKey(
					keyHandleId, cka);
			return (privKey);
		}
		return null;
	}
	

	/**
	 *Method generate 2048-bit RSA key-pair
	 *
	 */

	public static KeyPair generateRSAKeyPair() throws Exception {

		// Only the size is given, so the exponent and other parameters are the provider defaults,
		// unlike genKey's explicit spec.
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA","Brivira");
		kpg.initialize(2048);
		return kpg.generateKeyPair();


	}
	
	/**
	 * Generate PKCs1dot5 based signature
	 */

	public static byte[] generatePKCs1dot5signature(PrivateKey rsaPrivate,byte input[])

			throws
			Exception {
		// SHA256withRSA is the JCA name for PKCS#1 v1.5 padding over a SHA-256 digest.
		Signature signature = Signature.getInstance("SHA256withRSA", "Brivira");
		
		signature.initSign(rsaPrivate);
		signature.update(input);
		return signature.sign();

	}
	
	
	/**
	 * Verify PKCs1dot5 based signature
	 */
	
	public static boolean verifyPKCS1dot5Signature(PublicKey rsaPublic,byte input[],byte encSignature[]) throws Exception {

		Signature signature = Signature.getInstance("SHA256withRSA", "Brivira");
        
        
		signature.initVerify(rsaPublic);
		signature.update(input);
		// Returns false for a signature that does not match; JCA throws SignatureException for a
		// malformed one.
		return signature.verify(encSignature);
	}


}
