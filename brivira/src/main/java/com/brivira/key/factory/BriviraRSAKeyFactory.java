/*
 * Connects the JCA KeyFactory API to Brivira RSA keys. Public specs, given either as
 * RSAPublicKeySpec or as an X.509 encoding converted to one, and private specs, given as CRT or
 * PKCS#8, are handed to ImportKey. Export works only for extractable Brivira keys: a public key
 * comes out as an X.509 encoding and a private key as PKCS#8. Translation imports foreign RSA keys
 * and returns Brivira keys unchanged. No state is kept between calls.
 */
package com.brivira.key.factory;

import com.brivira.cfm2.CFM2Exception;
import com.brivira.cfm2.ImportKey;
import com.brivira.cfm2.Util;
import com.brivira.key.BriviraKey;
import com.brivira.key.BriviraRSAPrivateKey;
import com.brivira.key.BriviraRSAPublicKey;
import com.brivira.utils.MessageUtil;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class BriviraRSAKeyFactory extends KeyFactorySpi {

   private static final Logger logger = LogManager.getLogger("BriviraRSAKeyFactory");
   
   protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
      
      if (keySpec == null) {
         throw new InvalidKeySpecException(MessageUtil.getError("KEY_FACTORY_NULL_SPEC", "generatePublic"));
      }
      
      // Only these two public formats are accepted, and the error names both.
      if( !(keySpec instanceof RSAPublicKeySpec) && 
          !(keySpec instanceof X509EncodedKeySpec)) {
         throw new InvalidKeySpecException(MessageUtil.getError("KEY_FACTORY_WRONG_SPEC", "RSAPublicKeySpec or X509EncodedKeySpec", keySpec.getClass().getName()));  
      }
      
      RSAPublicKeySpec publicSpec = null;
      
      try { 
         if( keySpec instanceof RSAPublicKeySpec) {
            publicSpec = (RSAPublicKeySpec) keySpec;
         }else{
            // An X.509 encoding is first converted to RSAPublicKeySpec, so the import receives
            // only one spec form.
            publicSpec = Util.convertX509ToRSAPublicKeySpec((X509EncodedKeySpec) keySpec);
         }
         return ImportKey.importRSAPublicKey(publicSpec);
      }catch (Exception e) {
         throw new InvalidKeySpecException(e); 
      }
   }

   protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
     
      if (keySpec == null) {
         throw new InvalidKeySpecException(MessageUtil.getError("KEY_FACTORY_NULL_SPEC", "generatePrivate"));
      }
      
      if( !(keySpec instanceof RSAPrivateCrtKeySpec) && 
          !(keySpec instanceof PKCS8EncodedKeySpec)) {
         throw new InvalidKeySpecException(MessageUtil.getError("KEY_FACTORY_WRONG_SPEC",  
                                           (RSAPrivateCrtKeySpec.class.getName() + " or " + PKCS8EncodedKeySpec.class.getName()),   
                                           keySpec.getClass().getName()));
      }
      
      try { 
         // The spec is passed on unconverted in either accepted form. Only CFM2Exception is
         // wrapped here; other exceptions propagate unchanged.
         return ImportKey.importRSAPrivateKey(keySpec); 
      }catch (CFM2Exception e) {  
         throw new InvalidKeySpecException(e); 
      }

   }

   /**
    * The spec is built as a concrete type and cast to T at the end, which needs the unchecked
    * suppression.
    */
   @SuppressWarnings("unchecked")
   protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec) throws InvalidKeySpecException {
          
      KeySpec briviraSpec = null;
      
      if (key == null) {
         throw new InvalidKeySpecException(MessageUtil.getError("INVALID_KEY_NULL"));
      }
      
      if (keySpec == null) {
         throw new InvalidKeySpecException(MessageUtil.getError("KEY_FACTORY_NULL_SPEC", "getKeySpec"));
      }
     
      // Only Brivira keys can be exported; a foreign key has to be translated first.
      if (!(key instanceof BriviraKey)) {
         throw new InvalidKeySpecException(MessageUtil.getError("KEY_FACTORY_NOT_BRIVIRA_KEY", "getKeySpec"));
      }
      
      BriviraKey briviraKey = (BriviraKey)key;
      // Extractability is checked before the requested spec class, so a non-extractable key fails
      // with KEY_NOT_EXTRACTABLE even when the spec class is unsupported.
      if(!briviraKey.isExtractable()){
          throw new InvalidKeySpecException(MessageUtil.getError("KEY_NOT_EXTRACTABLE"));
      }
     
      // The check accepts X509EncodedKeySpec or any supertype of it. Because this branch is tested
      // first, a request for KeySpec.class always takes it, and a private key then fails on the
      // public-key check below.
      if(keySpec.isAssignableFrom(X509EncodedKeySpec.class)) {  
         if(!(key instanceof BriviraRSAPublicKey)){
             throw new InvalidKeySpecException(MessageUtil.getError("KEY_FACTORY_WRONG_KEY_TYPE", BriviraRSAPublicKey.class.getName(), key.getClass().getName()));
         }
         // The key's getEncoded bytes are wrapped as the X.509 encoding.
         briviraSpec = new X509EncodedKeySpec(key.getEncoded());           
      }else if(keySpec.isAssignableFrom(PKCS8EncodedKeySpec.class)) {
         if(!(key instanceof BriviraRSAPrivateKey)){
              throw new InvalidKeySpecException(MessageUtil.getError("KEY_FACTORY_WRONG_KEY_TYPE", BriviraRSAPrivateKey.class.getName(), key.getClass().getName()));
         }
         briviraSpec = new PKCS8EncodedKeySpec(key.getEncoded());    
      }else{
         throw new InvalidKeySpecException(MessageUtil.getError("UNSUPPORTED_KEY_SPEC", keySpec.getName()));
      }
      
      // The cast matches the request because each branch runs only when T is a supertype of the
      // spec it builds.
      return (T)briviraSpec;
       
   }

   /**
    * The result is the same object for a Brivira key, or the import result otherwise; any import
    * failure becomes InvalidKeyException.
    */
   protected Key engineTranslateKey(Key key) throws InvalidKeyException {

      // Only RSA public and private keys pass this check.
      if((!(key instanceof RSAPrivateKey)) && (!(key instanceof RSAPublicKey))) {
         throw new InvalidKeyException(MessageUtil.getError("KEY_FACTORY_WRONG_KEY_TYPE", "RSAPublicKey or RSAPrivateKey", key.getClass().getName()));
      }       
         
      try {
         Key k = key;
         // Only keys that are not already BriviraKey instances are imported, with a null second
         // argument.
         if(!(key instanceof BriviraKey)) {
            k = ImportKey.importKey(key, null); 
         }      
         return k;
      }catch(Exception e){
         throw new InvalidKeyException(e);
      }
   }
   
}
