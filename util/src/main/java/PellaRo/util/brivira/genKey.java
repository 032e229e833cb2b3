/*
 * Registers the Brivira JCA provider, logs in through LoginManager, prints the application and
 * session ids, then creates a 2048-bit RSA key pair.
 */
package PellaRo.util.brivira;

import com.brivira.cfm2.LoginManager;
import com.brivira.key.parameter.BriviraRSAKeyGenParameterSpec;
import com.brivira.provider.BriviraProvider;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;

public class genKey {

	 static public void runGenKey() {
		 
		 // If the provider cannot be added, the method prints the exception and returns before any
		 // login is attempted.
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
		            // Login must precede key generation; any failure from here on is printed and
		            // swallowed.
		            lm.login("p4", "crypto_user", "<CRYPTO_USER_PASSWORD>");

		            //Get Application ID

		            int appID = lm.getAppid();


		            //Get Session ID

		            int sessionID = lm.getSessionid();

		            System.out.println("appID:"+appID);
		            
		            System.out.println("sessionID:"+sessionID);

		            

		            System.out.println("**********Generating  RSA Key Pair*************");

		            KeyPair kp = generateRSAKeyPair();


		            kp.getPrivate();


		            kp.getPublic();

		        } catch (Exception e) {

		            System.out.println(e);

		        }
	 }
	
	
	public static KeyPair generateRSAKeyPair() throws Exception {

		// Requesting the provider by name requires the earlier Security.addProvider call,
		// otherwise JCA throws NoSuchProviderException.
		KeyPairGenerator keyPair = KeyPairGenerator.getInstance("RSA", "Brivira");
		
		// Uses a 2048-bit modulus, public exponent 65537, the labels "publickey" and "privatekey",
		// and two true flags passed as given.
		keyPair.initialize(new BriviraRSAKeyGenParameterSpec(2048,
				
				new BigInteger("65537"), "publickey", "privatekey", true, true));
		
		return keyPair.generateKeyPair();

	}
	
	}
