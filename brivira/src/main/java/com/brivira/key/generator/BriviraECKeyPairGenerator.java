/*
 * Generates EC key pairs on a small set of named curves. Two fields, spec and curveId, have to
 * agree: each initialize path sets spec and then sets curveId, either directly or through
 * parseCurveId from the spec's name. generateKeyPair falls back to initialize(256, null), which
 * selects secp256r1, when no initialization happened, and then passes curveId with the spec's
 * labels and flags to Generator.
 */
package com.brivira.key.generator;

import com.brivira.cfm2.Generator;
import com.brivira.key.parameter.BriviraECGenParameterSpec;
import com.brivira.key.parameter.BriviraECKeyDomainParameters;
import com.brivira.utils.MessageUtil;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECField;
import java.security.spec.ECFieldFp;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Logger;

public class BriviraECKeyPairGenerator extends KeyPairGeneratorSpi {

   private static Logger logger = (Logger)LogManager.getLogger("BriviraECKeyPairGenerator");

   private BriviraECGenParameterSpec spec;
   /**
    * Numeric curve id passed to the generator. It is set only by initialize(int, SecureRandom) and
    * by parseCurveId.
    */
   private int curveId;


   @Override
   public KeyPair generateKeyPair() {
     
      try {
         // Lazy default, so a generator that was never initialized still yields a P-256 key pair.
         if (spec == null) {
            initialize(256, null);
         }
        
         return Generator.generateECKeyPair(curveId, spec.getPublicLabel(), spec.getPrivateLabel(), spec.extractable(), spec.persistent());
      } catch (Exception e) {
         logger.catching(e);
         throw new RuntimeException(e);
      }
   }

   @Override
   public void initialize(int keysize, SecureRandom random) {
      String name;
      if(keysize == 256) { 
         name = "secp256r1";   
         curveId = 415; 
      }else if(keysize == 384) { 
         name = "secp384r1";
         curveId = 715;              
      }else{
         throw new IllegalArgumentException(MessageUtil.getError("EC_WRONG_KEY_SIZE", keysize));
      }
      spec = new BriviraECGenParameterSpec(name);
   }

   @Override
   public void initialize(AlgorithmParameterSpec params, SecureRandom random)
      throws InvalidAlgorithmParameterException {
         
      try{   
         // Any other parameter type, including null, is rejected with EC_WRONG_SPEC.
         if((params instanceof ECGenParameterSpec) || (params instanceof ECParameterSpec)) {
            // A plain ECGenParameterSpec is rewrapped by its curve name. A
            // BriviraECGenParameterSpec is used as it is.
            if(!(params instanceof BriviraECGenParameterSpec) && params instanceof ECGenParameterSpec) {
               ECGenParameterSpec ecspec = (ECGenParameterSpec) params;
               spec = new BriviraECGenParameterSpec(ecspec.getName());
               parseCurveId();
            }else if(!(params instanceof BriviraECGenParameterSpec) && params instanceof ECParameterSpec) {
               ECParameterSpec espec = (ECParameterSpec) params;
               ECField field = espec.getCurve().getField();
               // Only curves over a prime field are accepted.
               if(!(field instanceof ECFieldFp)){
                  throw new InvalidAlgorithmParameterException(MessageUtil.getError("EC_WRONG_SPEC"));
               }
               // The supported curve whose domain parameters all match picks the curve, by its id.
               int nid = BriviraECKeyDomainParameters.getCurveNIdFromSpec(espec);
               if(nid == -1){
                  throw new InvalidAlgorithmParameterException(MessageUtil.getError("EC_WRONG_SPEC"));
               }
               // The id found is turned back into a name: 714 gives secp256k1, 715 gives
               // secp384r1, and any other id gives secp256r1. parseCurveId then derives curveId
               // from that name.
               spec = new BriviraECGenParameterSpec(nid == 714 ? "secp256k1" : nid == 715 ? "secp384r1" : "secp256r1");
               parseCurveId();
            }else{
               spec = (BriviraECGenParameterSpec) params;
               parseCurveId();
            }
         }else{
            throw new InvalidAlgorithmParameterException(MessageUtil.getError("EC_WRONG_SPEC"));
         }
         
      }catch(IllegalArgumentException ex){
         throw new InvalidAlgorithmParameterException(ex);
      }
   }   
   
   /**
    * Maps secp256r1 and prime256v1 to one id. A name that matches none of the four options leaves
    * curveId at its previous value, or 0 if it was never set, while spec already holds the new
    * name.
    */
   private void parseCurveId() {
      String name = spec.getName();
      if(name.equalsIgnoreCase("secp256r1") || name.equalsIgnoreCase("prime256v1")) {
         curveId = 415;
      }else if(name.equalsIgnoreCase("secp384r1")) {
         curveId = 715;
      }else if(name.equalsIgnoreCase("secp256k1")) {
         curveId = 714;
      }
   }
      
}
