/*
 * Generates DES-family keys on the shared symmetric generator. The constructor installs a default
 * spec, getDefaultSpec maps a requested length to a spec with 192 bits as the default, and
 * engineGenerateKey creates the key through Generator.generateDESKey using the current spec's
 * label and flags.
 */
package com.brivira.key.generator;

import com.brivira.cfm2.CFM2Exception;
import com.brivira.cfm2.Generator;
import com.brivira.key.parameter.BriviraDESKeyGenParameterSpec;
import com.brivira.key.parameter.BriviraKeyGenAlgorithmParameterSpec;
import com.brivira.key.parameter.BriviraSymmetricKeyGenParameterSpec;
import com.brivira.utils.MessageUtil;

import java.security.InvalidAlgorithmParameterException;

import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class BriviraDESKeyGenerator extends BriviraSymmetricKeyGenerator {
	public BriviraDESKeyGenerator() throws InvalidAlgorithmParameterException{
		setSpec(new BriviraDESKeyGenParameterSpec());
	}
	
	protected BriviraSymmetricKeyGenParameterSpec getDefaultSpec(int keyLen) throws InvalidAlgorithmParameterException{
		// -1 means no length was given and selects 192, so getDefaultSpec(-1) builds a 192-bit
		// spec.
		int keySize = 192;
                if(keyLen != -1){
                keySize  = keyLen;
                }
                return new BriviraDESKeyGenParameterSpec(keySize);
	}
	
	@Deprecated
	protected BriviraSymmetricKeyGenParameterSpec getDefaultSpec(int keyLen, IvParameterSpec ivSpec) throws InvalidAlgorithmParameterException{
		// Unlike the AES variant, the size is resolved before the IV branch and passed to both
		// constructors.
		int keySize = 192;
                if(keyLen != -1){
                keySize = keyLen;
                }
	
		if(ivSpec != null){
			// The label is generated from "DESede" and built together with the IV bytes.
			return new BriviraDESKeyGenParameterSpec(keySize, ivSpec.getIV(), BriviraKeyGenAlgorithmParameterSpec.generateLabel(null,"DESede"), false, false);
		}else {
			return new BriviraDESKeyGenParameterSpec(keySize);
		}
	}
	
	protected void throwAlgoError() throws InvalidAlgorithmParameterException{
          throw new InvalidAlgorithmParameterException(MessageUtil.getError("DES_WRONG_SPEC"));
        }
	
	protected SecretKey engineGenerateKey() {
		SecretKey sk = null;
		
		try {
                        // Only the label and the two flags are passed on; the spec's key size does
                        // not reach this call.
                        sk = Generator.generateDESKey(spec.getLabel(), spec.isExtractable(), spec.isPersistant());
		} catch (CFM2Exception e) {
			logger.catching(e);
                        // Logged and rethrown unchecked, since engineGenerateKey cannot throw
                        // checked exceptions.
                        throw new RuntimeException("exception in native code : "+e.getMessage(),e);
		}
		return sk;
	}
   
}
