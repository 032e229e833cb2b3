/*
 * Keeps key entries in memory as a map from alias to a record of key, certificate chain and
 * creation time, and saves or restores the whole map with Java object serialization. load must run
 * before the other methods, since it is what creates the map: a null stream gives an empty store,
 * and a stream gives the map read from it. Reading goes through a class allow-list, so only
 * expected types are rebuilt. getEntry turns a record into the matching KeyStore entry type, while
 * the other methods add, replace, delete and look up records by alias.
 */
package com.brivira.key.store;

import com.brivira.cfm2.CFM2Exception;
import com.brivira.key.BriviraAESKey;
import com.brivira.key.BriviraDES3Key;
import com.brivira.key.BriviraECKey;
import com.brivira.key.BriviraGenericSecretKey;
import com.brivira.key.BriviraKey;
import com.brivira.key.BriviraRSAKey;
import com.brivira.utils.MessageUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import javax.crypto.SecretKey;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Logger;

final class FileStore {

    protected static final Logger logger = (Logger) LogManager.getLogger("FileStore");

    private HashMap<String, FileEntry> keyMap;

    /**
     * Allow-list checked by resolveClass during load. A serialized type missing from here, and not
     * under com.brivira., makes the read fail, and load then throws IOException.
     */
    private static final Set<String> STORE_CLASSES = new HashSet<String>(Arrays.asList(
            "java.util.HashMap", "java.util.Date", "java.lang.String", "java.lang.Number", "java.lang.Integer",
            "java.lang.Long", "java.lang.Boolean", "java.lang.Enum", "java.math.BigInteger",
            "java.security.cert.Certificate", "java.security.cert.X509Certificate", "java.security.cert.Certificate$CertificateRep"));

    /**
     * Takes a class name as serialization reports it and strips array markers first: "[B" has one
     * dimension and a one-letter component, so it passes as a primitive array, while
     * "[Ljava.lang.String;" is reduced to java.lang.String and then looked up.
     */
    private static boolean isStoreClass(String name) {
        int dims = 0;
        while (dims < name.length() && name.charAt(dims) == '[') {
            dims++;
        }
        String component = name.substring(dims);
        if (dims > 0) {
            if (component.length() == 1) {
                return true; // primitive array
            }
            if (component.startsWith("L") && component.endsWith(";")) {
                component = component.substring(1, component.length() - 1);
            }
        }
        // Any class whose name starts with com.brivira. passes by prefix alone.
        return STORE_CLASSES.contains(component) || component.startsWith("com.brivira.");
    }

    /**
     * One stored record holds either a key with its chain, or a chain alone for a trusted
     * certificate; creationDate is set when the record is built.
     */
    private static class FileEntry implements Serializable {

        private static final long serialVersionUID = 1L;

        BriviraKey key;

        Certificate[] chain;

        Date creationDate;

        FileEntry(BriviraKey k, Certificate[] c) {
            key = k;
            chain = c;
            creationDate = new Date();
        }
    }

    public FileStore() {
    }

    void load(InputStream is) throws IOException {

        if (is == null) {
            logger.debug("got empty input stream, initializing empty store");
            keyMap = new HashMap<String, FileEntry>();
            return; // completely empty store
        }
        try {
            ObjectInputStream ois = new ObjectInputStream(is) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    // The check runs before any class is loaded, and the InvalidClassException it
                    // throws is an IOException, so it leaves load unwrapped.
                    if (!isStoreClass(desc.getName())) {
                        throw new InvalidClassException(desc.getName(), "Unexpected class in keystore");
                    }
                    return super.resolveClass(desc);
                }
            };
            Object o = ois.readObject();
            ois.close();
            // Only the map type itself is checked here; the alias and entry types inside are not,
            // as generic casts are not checked at run time.
            if (o instanceof HashMap) {
                keyMap = (HashMap<String, FileEntry>) o;
                logger.debug("Loaded {} entries into the store", keyMap.size());
            } else {
                // all stores are of type HashMap<String,FileEntry>
                throw new IOException(MessageUtil.getError("INVALID_KEYSTORE_CONTENTS"));
            }
        } catch (ClassNotFoundException | RuntimeException e) {
            // Any error reading the KeyStore is reported; an I/O error passes as it is
            throw new IOException(e);
        } finally {
            // The caller's stream is closed on every path, whether reading succeeded or not.
            is.close();
        }
        if (keyMap == null) {
            logger.debug("Initializing empty store");
            keyMap = new HashMap<String, FileEntry>();
        }
    }

    void store(OutputStream os) throws IOException {

        try {
            logger.debug("writing store with {} entries", keyMap.size());
            ObjectOutputStream oos = new ObjectOutputStream(os);
            // The whole map is written as one object, matching the single readObject in load.
            oos.writeObject(keyMap);
            oos.close();
        } finally {
            // close the stream
            os.close();
        }
    }

    void addFileEntry(String alias, BriviraKey key, Certificate[] chain) throws CFM2Exception {
        // An existing alias is overwritten, and the record gets a fresh creation date.
        keyMap.put(alias, new FileEntry(key, chain));
    }

    KeyStore.Entry getEntry(String alias) throws UnrecoverableKeyException {
        KeyStore.Entry result = null;
        final FileEntry fe;
        logger.debug("Trying to get entry for {}", alias);

        if (!keyMap.containsKey(alias)) {
            logger.debug("No entry for {}", alias);
            return null; // no entry for this alias
        }
        fe = keyMap.get(alias);
        logger.debug("entry found for {}", alias);
        // A key takes precedence over a chain: a record holding both becomes a PrivateKeyEntry,
        // and secret-key records drop their chain.
        if (fe.key != null) {
            if ((fe.key instanceof BriviraRSAKey) || (fe.key instanceof BriviraECKey)) {
                result = new KeyStore.PrivateKeyEntry((PrivateKey) fe.key, fe.chain);
            } else if ((fe.key instanceof BriviraAESKey) || (fe.key instanceof BriviraDES3Key)
                    || (fe.key instanceof BriviraGenericSecretKey)) {
                result = new KeyStore.SecretKeyEntry((SecretKey) fe.key);
            } else {
                throw new UnrecoverableKeyException(MessageUtil.getError("UNKNOWN_KEYSTORE_KEY_ENTRY", fe.key.getClass().getName()));
            }
        } else if (fe.chain != null) {
            // A certificate-only record must hold exactly one certificate; a chain of two is
            // rejected.
            if (fe.chain.length != 1) {
                throw new UnrecoverableKeyException(MessageUtil.getError("INVALID_CERTIFICATE_ENTRY", fe.chain.length));
            }
            result = new KeyStore.TrustedCertificateEntry(fe.chain[0]);
        } else {
            throw new UnrecoverableKeyException(MessageUtil.getError("INVALID_KEYSTORE_ENTRY"));
        }
        return result;
    }

    Enumeration<String> getAliases() {
        // Copying into a Hashtable gives an enumeration over a snapshot, so later changes to the
        // map do not affect it.
        Hashtable<String, FileEntry> table = new Hashtable<String, FileEntry>(keyMap);
        return table.keys();
    }

    boolean containsAlias(String alias) {
        return keyMap.containsKey(alias);
    }

    int size() {
        return keyMap.size();
    }

    Date getCreationDate(String alias) {
        if (!keyMap.containsKey(alias)) {
            return null;
        }
        FileEntry fe = keyMap.get(alias);
        // Returns a copy so callers cannot alter the stored date; null means the alias is absent.
        return (Date) fe.creationDate.clone();
    }

    void replaceCertificate(String alias, Certificate cert) {
        // The alias must already be present, as the record is used without a null check; the key
        // and creation date are kept, and only the chain is replaced with the one certificate.
        FileEntry fe = keyMap.get(alias);
        fe.chain = new Certificate[] { cert };
    }

    void deleteFileEntry(String alias) {
        // Removing an alias that is not present leaves the map unchanged.
        keyMap.remove(alias);
    }

    /**
     * Compares encoded forms byte for byte across every chain and returns the first alias that
     * matches; when several records hold the certificate, which one comes first depends on HashMap
     * iteration order.
     */
    public String getAlias(Certificate cert) {
        for (Map.Entry<String, FileEntry> e : keyMap.entrySet()) {
            FileEntry fe = e.getValue();
            final String alias = e.getKey();
            if (fe.chain != null) {
                for (Certificate c : fe.chain) {
                    try {
                        if (Arrays.equals(c.getEncoded(), cert.getEncoded())) {
                            return alias;
                        }
                    } catch (CertificateEncodingException e1) {
                        // a certificate that cannot be encoded ends the search without a match
                        logger.catching(e1);
                        logger.warn("Caught error: {} trying to find alias for certificate", e1.getMessage());
                        return null;
                    }
                }
            }
        }
        return null;
    }
}
