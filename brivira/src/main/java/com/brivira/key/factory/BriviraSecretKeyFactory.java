/*
 * Abstract base for secret key factories tied to one algorithm name given at construction.
 * Translation accepts a key whose algorithm matches that name ignoring case, and imports it unless
 * it is already a Brivira key. Generation and spec export return null here; subclasses that
 * support them override these methods, as the generic-secret factory does.
 */
package com.brivira.key.factory;

import com.brivira.cfm2.ImportKey;
import com.brivira.key.BriviraKey;
import com.brivira.utils.MessageUtil;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

abstract class BriviraSecretKeyFactory extends SecretKeyFactorySpi {
   private static final Logger logger = LogManager.getLogger("BriviraECKeyFactory");
   /**
    * The algorithm for this factory.
    */
   private String algorithm;

   public BriviraSecretKeyFactory(String algorithm) {
      this.algorithm = algorithm;
   }
   
   protected SecretKey engineTranslateKey(SecretKey key) throws InvalidKeyException  {
      if(!key.getAlgorithm().equalsIgnoreCase(algorithm))
         throw new InvalidKeyException(MessageUtil.getError("KEY_FACTORY_WRONG_KEY_TYPE", algorithm, key.getAlgorithm()));
      try{
         Key k = key;
         // Only non-Brivira keys are imported. Any import failure is rethrown as
         // InvalidKeyException.
         if(!(key instanceof BriviraKey)) 
            k = ImportKey.importKey(key, null);             
         // The import result is cast to SecretKey; a failed cast is caught below like any other
         // failure.
         return (SecretKey)k;
      }catch(Exception e){
         throw new InvalidKeyException(e);
      }  
   }
   
   protected SecretKey engineGenerateSecret(KeySpec spec) throws InvalidKeySpecException  {
      // Returns null instead of throwing when a subclass does not override this method.
      return null;
   }
   
   protected KeySpec engineGetKeySpec(SecretKey key, Class<?> specClass) throws InvalidKeySpecException  {
      return null;   
   }
}
