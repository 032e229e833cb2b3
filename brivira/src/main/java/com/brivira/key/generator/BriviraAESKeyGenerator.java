/*
 * Generates AES keys on top of the shared symmetric generator. The constructor installs a default
 * AES spec, getDefaultSpec turns a requested length into a spec, and engineGenerateKey hands the
 * current spec's key size, label, extractable flag and persistent flag to
 * Generator.generateAESKey.
 */
package com.brivira.key.generator;

import com.brivira.cfm2.CFM2Exception;
import com.brivira.cfm2.Generator;
import com.brivira.key.parameter.BriviraAESKeyGenParameterSpec;
import com.brivira.key.parameter.BriviraKeyGenAlgorithmParameterSpec;
import com.brivira.key.parameter.BriviraSymmetricKeyGenParameterSpec;
import com.brivira.utils.MessageUtil;

import java.security.InvalidAlgorithmParameterException;

import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class BriviraAESKeyGenerator extends BriviraSymmetricKeyGenerator {
	public BriviraAESKeyGenerator() throws InvalidAlgorithmParameterException{
		setSpec(new BriviraAESKeyGenParameterSpec());
	}
	
	protected BriviraSymmetricKeyGenParameterSpec getDefaultSpec(int keyLen) throws InvalidAlgorithmParameterException{
		int keySize = 256;
                // -1 means no length was given: getDefaultSpec(-1) yields 256 bits and
                // getDefaultSpec(128) yields 128. No range check happens here.
                if(keyLen != -1){
                        keySize = keyLen;
                }
                return new BriviraAESKeyGenParameterSpec(keySize);
	}
	
	@Deprecated
	protected BriviraSymmetricKeyGenParameterSpec getDefaultSpec(int keyLen, IvParameterSpec ivSpec) throws InvalidAlgorithmParameterException{
		
		if(ivSpec != null){
			// When an IV is given, its bytes build the spec together with a label generated for
			// "aes", and keyLen is not used at all.
			return new BriviraAESKeyGenParameterSpec(ivSpec.getIV(), BriviraKeyGenAlgorithmParameterSpec.generateLabel(null,"aes"), false, false);
		
		}else{
			int keySize = 256;
			if(keyLen != -1){
				keySize = keyLen;
			}
			return  new BriviraAESKeyGenParameterSpec(keySize);
		} 
	}
	
        protected void throwAlgoError() throws InvalidAlgorithmParameterException{
          throw new InvalidAlgorithmParameterException(MessageUtil.getError("AES_WRONG_SPEC"));
        }

	protected SecretKey engineGenerateKey()  {
	
		SecretKey sk = null;
		
		try {

         // spec is the field inherited from the base generator and holds whichever spec was
         // installed last.
         sk = (SecretKey) Generator.generateAESKey(spec.getKeySize(), spec.getLabel(), spec.isExtractable(), spec.isPersistant());   
			
		} catch (CFM2Exception e) { 
			logger.catching(e);
			// engineGenerateKey declares no checked exceptions, so the native-layer failure is
			// logged and rethrown as a RuntimeException that keeps the cause.
			throw new RuntimeException("exception in native code : "+e.getMessage(),e);
		}

		return sk;
	}

}
