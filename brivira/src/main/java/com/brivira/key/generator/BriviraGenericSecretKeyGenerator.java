/*
 * Generates generic secret keys on the shared symmetric generator. The constructor installs a
 * default spec, getDefaultSpec maps a length to a spec with 512 bits as the default, and
 * engineGenerateKey passes the current spec's size, label and flags to
 * Generator.generateGenericSecretKey.
 */
package com.brivira.key.generator;

import com.brivira.cfm2.CFM2Exception;
import com.brivira.cfm2.Generator;
import com.brivira.key.parameter.BriviraGenericSecretKeyGenParameterSpec;
import com.brivira.key.parameter.BriviraSymmetricKeyGenParameterSpec;
import com.brivira.utils.MessageUtil;

import java.security.InvalidAlgorithmParameterException;

import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class BriviraGenericSecretKeyGenerator extends BriviraSymmetricKeyGenerator {
	public BriviraGenericSecretKeyGenerator() throws InvalidAlgorithmParameterException{
		setSpec(new BriviraGenericSecretKeyGenParameterSpec());
	}
	
	protected BriviraSymmetricKeyGenParameterSpec getDefaultSpec(int keyLen) throws InvalidAlgorithmParameterException{
                // -1 means no length was given and selects 512; any other value, for example 256,
                // is used as it is.
                int sz = 512;
                        if(keyLen != -1) {
                        sz = keyLen;
                } 
		return new BriviraGenericSecretKeyGenParameterSpec(sz);
	}
	
	@Deprecated
	protected BriviraSymmetricKeyGenParameterSpec getDefaultSpec(int keyLen, IvParameterSpec ivSpec) throws InvalidAlgorithmParameterException{
                // The IV is ignored; this overload gives the same result as the one-argument form.
                return getDefaultSpec(keyLen);
	}
	
	protected void throwAlgoError() throws InvalidAlgorithmParameterException{
          throw new InvalidAlgorithmParameterException(MessageUtil.getError("GENERIC_SECRET_WRONG_SPEC"));
        }
	
	protected SecretKey engineGenerateKey() {
		SecretKey sk = null;
		
		try {
                        // The spec inherited from the base class supplies the size, label,
                        // extractable flag and persistent flag.
                        sk = (SecretKey) Generator.generateGenericSecretKey(spec.getKeySize(), spec.getLabel(), spec.isExtractable(), spec.isPersistant());
		} catch (CFM2Exception e) {
			logger.catching(e);
                        // Rethrown unchecked with the cause kept, because engineGenerateKey
                        // declares no checked exceptions.
                        throw new RuntimeException("exception in native code : "+e.getMessage(),e);
		}
		return sk;
	}
   
}
