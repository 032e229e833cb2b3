package com.brivira.key.store;

import com.brivira.cfm2.CFM2Exception;
import com.brivira.cfm2.Util;
import com.brivira.key.BriviraECPrivateKey;
import com.brivira.key.BriviraKey;
import com.brivira.key.BriviraKeyAttributes;
import com.brivira.key.BriviraRSAPrivateKey;
import com.brivira.utils.MessageUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.ECPoint;
import java.security.spec.KeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.crypto.SecretKey;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Logger;

/**
 * <code>BriviraKeyStore</code> is a read-only keystore implementation that
 * looks up keys directly on the HSM by label.
 *
 * Private keys are returned with a generated self-signed certificate chain.
 * Loading does nothing, and all methods that modify the store or return
 * certificates throw <code>UnsupportedOperationException</code>.
 */
public class BriviraKeyStore extends KeyStoreSpi {
    private static final Logger logger = (Logger) LogManager.getLogger("BriviraKeyStore");

    public BriviraKeyStore() {
    }

    /**
     * The flag is ignored; this behaves like the no-argument constructor.
     */
    public BriviraKeyStore(boolean unused) {
    }

    /**
     * Check the input <code>label</code> argument and return the first non-public
     * key with that label.
     *
     * Note the <code>password</code> argument is ignored
     *
     * @param label    the key-name
     * @param password see above
     * @return key for the <code>label</code> key-name
     */
    @Override
    public Key engineGetKey(String label, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
        logger.debug("engineGetKey(String label, char[] password)");
        BriviraKey key = null;
        try {
            // A null or empty label returns null without contacting the HSM.
            if (label != null && !label.isEmpty()) {
                Vector<BriviraKey> keys = new Vector<BriviraKey>();
                Util.findKeys(label, 0, -1, -1, null, keys);
                // The keys with the label come in creation order; public keys are passed over.
                for (BriviraKey k : keys) {
                    if (!(k instanceof PublicKey)) {
                        key = k;
                        break;
                    }
                }
            }
            return key;
        } catch (CFM2Exception e) {
            // status -3: no key found
            if (e.getStatus() == -3) {
                logger.debug("Could not find key for alias {}", label);
                // not an error
                return null;
            } else {
                logger.catching(e);
                throw new UnrecoverableKeyException(e.getMessage());
            }
        }
    }

    /**
     * Builds a private key entry for RSA or EC keys only. The type code passed to findKeys is 0
     * for RSA and 3 for EC.
     */
    KeyStore.PrivateKeyEntry getBriviraPrivateKeyEntry(BriviraKey key) throws UnrecoverableEntryException {
        // try to find a corresponding public key, in case it's not already created
        PublicKey publicKey = null;

        Certificate[] chain = null;
        int keyType = 0;
        byte[] kcv = null;
        if (key instanceof RSAPrivateKey) {
            keyType = BriviraKeyAttributes.KEY_TYPE_RSA;
            kcv = Util.computeKCVRSA((RSAPrivateKey) key);
        } else if (key instanceof ECPrivateKey) {
            keyType = BriviraKeyAttributes.KEY_TYPE_EC;
            kcv = Util.computeKCVEC(key);
        } else {
            throw new UnrecoverableEntryException(MessageUtil.getError("UNSUPPORTED_KEY_TYPE"));
        }

        // A null KCV skips the search, and the public key is computed from the private key below.
        if (kcv != null) {
            // look for keys of the same type with the same KCV
            Vector<BriviraKey> keys = new Vector<BriviraKey>();
            try {
                Util.findKeys(null, 0, 2, keyType, kcv, keys);
            } catch (CFM2Exception e) {
                throw new UnrecoverableEntryException(e.getMessage());
            }
            // keep the last public key found
            for (BriviraKey pk : keys) {
                if (pk instanceof PublicKey) {
                    publicKey = (PublicKey) pk;
                }
            }
            if (publicKey == null) {
                logger.warn("Found no corrosponding public key for {} number of keys {}", key.getLabel(), keys.size());
            }
        }
        if (publicKey == null) {
            // either we geneated this one, or we couldn't find the corrosponding public
            // key;
            // we need to generate one and use it to compute a fingerprint
            publicKey = computePublicKey(key);
        }

        // in either case, generate a self-signed certificate entry
        Certificate selfSigned = Util.getBriviraCertificate((PrivateKey) key, publicKey,
                MessageUtil.getInfo("BRIVIRA_COUNTRY"), MessageUtil.getInfo("BRIVIRA_STATE"), MessageUtil.getInfo("BRIVIRA_CITY"),
                MessageUtil.getInfo("BRIVIRA_ORGANIZATION"), MessageUtil.getInfo("BRIVIRA_UNIT"),
                MessageUtil.getInfo("BRIVIRA_COMMONNAME"));
        // The chain always holds exactly one certificate, freshly generated on every call.
        chain = new Certificate[] { selfSigned };
        return new KeyStore.PrivateKeyEntry((PrivateKey) key, chain);
    }

    /**
     * Builds the public key from the modulus and exponent for RSA, or from the curve point read
     * from the HSM for EC. Any failure, including the unsupported-type throw inside the try, is
     * rethrown as UnrecoverableEntryException carrying only the message.
     */
    private PublicKey computePublicKey(BriviraKey key) throws UnrecoverableEntryException {
        KeyFactory kf = null;
        KeySpec spec = null;
        try {
            if (key instanceof BriviraRSAPrivateKey) {
                BriviraRSAPrivateKey pk = (BriviraRSAPrivateKey) key;
                BigInteger publicExponent = pk.getPublicExponent();
                BigInteger modulus = pk.getModulus();
                spec = new RSAPublicKeySpec(modulus, publicExponent);
                kf = KeyFactory.getInstance("RSA");
            } else if (key instanceof BriviraECPrivateKey) {
                BriviraECPrivateKey pk = (BriviraECPrivateKey) key;

                // fetch the public point from the HSM
                // ...and generate a key with that
                ECPoint w = Util.getECKeyPublicPoint(pk);
                byte[] encoded = Util.getECPublicKeyEncoded(w, pk.getCurveId());

                spec = new X509EncodedKeySpec(encoded);
                kf = KeyFactory.getInstance("EC");
            } else {
                throw new UnrecoverableEntryException(MessageUtil.getError("UNSUPPORTED_PRIVATE_KEY"));
            }
            return kf.generatePublic(spec);
        } catch (Exception e) {
            logger.catching(e);
            throw new UnrecoverableEntryException(e.getMessage());
        }
    }

    /**
     * @see java.security.KeyStoreSpi#engineGetEntry(String, KeyStore.ProtectionParameter)
     */
    @Override
    public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam)
            throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException {
        logger.debug("engineGetEntry(String alias, ProtectionParameter protParam)");

        // A null or empty alias yields null before any HSM lookup.
        if ((alias == null) || alias.isEmpty()) {
            return null;
        }

        // The cast is safe for null. engineGetKey never returns public keys, so a public-only
        // label ends in null.
        BriviraKey key = (BriviraKey) engineGetKey(alias, null);
        if (key instanceof PrivateKey) {
            // A certificate is generated on each call, so repeated lookups of the same alias
            // produce distinct certificate objects.
            return getBriviraPrivateKeyEntry(key);
        } else if (key instanceof SecretKey) {
            return new KeyStore.SecretKeyEntry((SecretKey) key);
        } else {
            return null;
        }
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        try {
            // This builds the full entry, including certificate generation for private keys. Any
            // lookup error is reported as "not a key entry".
            KeyStore.Entry entry = engineGetEntry(alias, null);
            return !(entry == null || entry instanceof KeyStore.TrustedCertificateEntry);
        } catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableEntryException e) {
            logger.catching(e);
            return false;
        }
    }

    /**
     * @see java.security.KeyStoreSpi#engineEntryInstanceOf(String, Class)
     */
    @Override
    public boolean engineEntryInstanceOf(String alias, Class<? extends KeyStore.Entry> entryClass) {
        // entryClass is dereferenced before the try block, so a null class throws rather than
        // returning false.
        logger.debug("engineEntryInstanceOf(String alias, Class<? extends Entry> entryClass) {}", entryClass.getName());

        try {
            KeyStore.Entry e = engineGetEntry(alias, null);
            return (e == null ? false : entryClass.isInstance(e));
        } catch (Exception e) {
            // this method cannot report errors, so any failure counts as no match
            logger.catching(e);
            logger.warn("Got error {} from FileStore.getEntry", e.getMessage());
            return false;
        }
    }

    /**
     * This call returns all label aliases known on the partition.
     *
     * @param aliasesOut collection that receives the labels
     * @throws RuntimeException if the labels cannot be read from the HSM
     */
    @Deprecated
    public void hsmAliases(Collection<String> aliasesOut, boolean includePublic) {
        try {
            // Labels are appended to aliasesOut; includePublic decides whether public key labels
            // are added.
            Util.getAllLabels(aliasesOut, includePublic);
        } catch (CFM2Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * @return an enumerator for all aliases stored on the key manager.
     * @see java.security.KeyStoreSpi#engineAliases()
     */
    @Override
    public Enumeration<String> engineAliases() {
        logger.debug("engineAliases()");

        Vector<String> labelNames = new Vector<String>();
        // Return all labels on the HSM, including those of public keys.
        hsmAliases(labelNames, true);
        return labelNames.elements();
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        logger.debug("engineContainsAlias(String alias)");
        try {
            // False both for labels held only by public keys and for lookup failures.
            return (engineGetKey(alias, null) != null);
        } catch (UnrecoverableKeyException | NoSuchAlgorithmException e) {
            logger.catching(e);
            return false;
        }
    }

    @Override
    public int engineSize() {
        logger.debug("engineSize()");
        try {
            return Util.getKeyCount(null, -1, -1, null);
        } catch (CFM2Exception e) {
            // A failed count returns 0, which callers cannot tell apart from an empty partition.
            logger.catching(e);
            // the keystore interface has no way to report errors here
            return 0;
        }
    }

    @Override
    public void engineLoad(InputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
        logger.debug("engineLoad(InputStream stream, char[] password)");
        // nothing to load; keys are looked up on the HSM
    }

    /**
     * Always throws. The return statements after its callers never run; they exist only so the
     * methods compile.
     */
    private void unimplemented() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        logger.debug("engineGetCertificateChain(String alias)");
        // Chains are available only through engineGetEntry, which generates them for private keys.
        unimplemented();
        return null;
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        logger.debug("engineGetCertificate(String alias)");
        unimplemented();
        return null;
    }

    @Override
    public void engineSetEntry(String alias, KeyStore.Entry entry, KeyStore.ProtectionParameter protParam) throws KeyStoreException {
        unimplemented();
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        logger.debug("engineGetCreationDate(String alias)");
        unimplemented();
        return null;
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
        logger.debug("engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)");
        unimplemented();
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
        logger.debug("engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)");
        unimplemented();

    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
        logger.debug("engineSetCertificateEntry(String alias, Certificate cert)");
        unimplemented();

    }

    @Override
    public void engineDeleteEntry(String alias) throws KeyStoreException {
        logger.debug("engineDeleteEntry(String alias)");
        unimplemented();
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        logger.debug("engineIsCertificateEntry(String alias)");
        unimplemented();
        return false;
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        logger.debug("engineGetCertificateAlias(Certificate cert)");
        unimplemented();
        return null;
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
        logger.debug("engineStore(OutputStream stream, char[] password)");
        unimplemented();
    }

}
