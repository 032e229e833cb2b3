/*
 * Turns secret keys and SecretKeySpecs into Brivira keys when their algorithm is one of a fixed
 * set of TLS premaster, generic-secret and HMAC names, and turns an extractable
 * BriviraGenericSecretKey back into a SecretKeySpec. engineGenerateSecret rebuilds the spec as a
 * SecretKeySpec and sends it through engineTranslateKey, so both entry points share one algorithm
 * check and one import path. The check is a binary search over the lowercase name list, which the
 * constructor sorts once through setSupportedAlgorithms.
 */
package com.brivira.key.factory;

import com.brivira.cfm2.ImportKey;
import com.brivira.key.BriviraGenericSecretKey;
import com.brivira.key.BriviraKey;
import com.brivira.utils.MessageUtil;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class BriviraGenericSecretKeyFactory extends BriviraSecretKeyFactory {
   
   /**
    * Lowercase algorithm names, kept sorted so Arrays.binarySearch returns a correct result.
    */
   private String[] supportedAlgorithms;
  
   public BriviraGenericSecretKeyFactory() {
      // The base class stores "GenericSecret", but the methods overridden here check against
      // supportedAlgorithms instead.
      super("GenericSecret");
      setSupportedAlgorithms(new String[] { "tlsrsapremastersecret", "tlspremastersecret","genericsecret", "hmacsha1", "hmacsha224", "hmacsha256", "hmacsha384", "hmacsha512"});    
   }
   
   protected SecretKey engineTranslateKey(SecretKey key) throws InvalidKeyException  {
      
      // The key's algorithm is lowercased before the lookup, so "HmacSHA256" becomes "hmacsha256"
      // and is found; a negative index means the name is absent.
      if (Arrays.binarySearch(supportedAlgorithms, key.getAlgorithm().toLowerCase()) < 0) {
         throw new InvalidKeyException(MessageUtil.getError("KEY_FACTORY_WRONG_KEY_TYPE", supportedkeytypes, key.getAlgorithm()));
      }
      
      try {
         Key k = key;
         if(!(key instanceof BriviraKey)) {
            // Keys that are not already BriviraKey instances are imported. Brivira keys are returned
            // unchanged.
            k = ImportKey.importKey(key, null);
         }      
         // Any exception from the import or from this cast is rethrown as an InvalidKeyException
         // that carries the cause.
         return (SecretKey)k;
      }catch(Exception e){
         throw new InvalidKeyException(e);
      }
   }
   
   protected SecretKey engineGenerateSecret(KeySpec spec) throws InvalidKeySpecException  {
      
      if(spec == null){
         throw new InvalidKeySpecException(MessageUtil.getError("KEY_FACTORY_WRONG_SPEC", "SecretKeySpec", "null"));
      }
      
      if (spec instanceof SecretKeySpec) {
         if (Arrays.binarySearch(supportedAlgorithms, ((SecretKeySpec)spec).getAlgorithm().toLowerCase()) >= 0) {  
            // A fresh SecretKeySpec is built from the spec's bytes and algorithm name, so a
            // subclass of SecretKeySpec is not handed on as it is.
            SecretKey sk = new SecretKeySpec(((SecretKeySpec)spec).getEncoded(), ((SecretKeySpec)spec).getAlgorithm());
            try {
               // A rejected key is rethrown as InvalidKeySpecException, the exception this method
               // declares.
               return engineTranslateKey(sk);      
            } catch (InvalidKeyException ike) { throw new InvalidKeySpecException(ike); }
         }else{
            throw new InvalidKeySpecException(MessageUtil.getError("KEY_FACTORY_WRONG_ALGORITHM", supportedkeytypes, ((SecretKeySpec)spec).getAlgorithm()));
         }    
      }else{
         throw new InvalidKeySpecException(MessageUtil.getError("KEY_FACTORY_WRONG_SPEC", "SecretKeySpec", spec.getClass().getName()));
      }
      
   }
   
   protected KeySpec engineGetKeySpec(SecretKey key, Class<?> specClass) throws InvalidKeySpecException  {   
      
      if(key == null){
         throw new InvalidKeySpecException(MessageUtil.getError("KEY_FACTORY_WRONG_KEY_TYPE", BriviraGenericSecretKey.class.getName(), "null"));
      }
      
      if (!(key instanceof BriviraGenericSecretKey)) {
         throw new InvalidKeySpecException(MessageUtil.getError("KEY_FACTORY_WRONG_KEY_TYPE", BriviraGenericSecretKey.class.getName(), key.getClass().getName()));
      }
      
      // The requested class must be SecretKeySpec or one of its supertypes, so passing
      // KeySpec.class is accepted and a returned SecretKeySpec fits it.
      if (!specClass.isAssignableFrom(SecretKeySpec.class)) {
         throw new InvalidKeySpecException(MessageUtil.getError("KEY_FACTORY_WRONG_SPEC", "SecretKeySpec", specClass.getName()));
      }
      
      BriviraGenericSecretKey sk = (BriviraGenericSecretKey)key;
      if(!sk.isExtractable()){
          throw new InvalidKeySpecException(MessageUtil.getError("KEY_NOT_EXTRACTABLE"));
      }
      try {
         // The returned spec is always named "GenericSecret", even for a key created as, say,
         // HmacSHA256.
         return new SecretKeySpec(key.getEncoded(), "GenericSecret");
      }catch(Exception e){
         throw new InvalidKeySpecException(e);
      }
   }
   
   private void setSupportedAlgorithms(String[] supportedAlgorithms) {
      this.supportedAlgorithms = supportedAlgorithms;
     // Sorts the given array in place; it must run before any binarySearch call on it.
     Arrays.sort(this.supportedAlgorithms);
   }      
   
   /**
    * Readable list of the accepted types, used only in error messages.
    */
   private String supportedkeytypes = new String("TlsRsaPremasterSecret / TlsPremasterSecret / GenericSecret / HMacSHA1 / HMacSHA224 / HMacSHA256 / HMacSHA384 / HMacSHA512");
}
