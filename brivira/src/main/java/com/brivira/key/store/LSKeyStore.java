/*
 * Implements the KeyStore SPI on top of a FileStore that holds aliases, key references and
 * certificates, with Util.findBriviraKey as a second source for keys not in that store. Lookups
 * such as engineGetKey, engineGetEntry and engineContainsAlias try the file store first and then
 * the fallback. Listing, size, certificate-alias lookup, load and store touch only the file store.
 * Writes go through engineSetKeyEntry, which persists a Brivira key or imports a foreign key
 * before recording it in the file store; engineSetEntry routes key entries there. No method here
 * consults passwords or protection parameters.
 */
package com.brivira.key.store;

import com.brivira.cfm2.CFM2Exception;
import com.brivira.cfm2.ImportKey;
import com.brivira.cfm2.Util;
import com.brivira.key.BriviraKey;
import com.brivira.key.parameter.BriviraKeyGenAlgorithmParameterSpec;
import com.brivira.utils.MessageUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Enumeration;

import javax.crypto.SecretKey;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Logger;

/**
 * KeyStore SPI that serves aliases from a FileStore first and falls back to Util.findBriviraKey.
 * Listing, size and certificate lookups use the file store only.
 */
public class LSKeyStore extends BriviraKeyStore {

	private static final Logger logger = (Logger)LogManager.getLogger("LSKeyStore");

	/**
	 * Created once in the constructor; every method reads or writes through it, and load and store
	 * move its contents to and from streams.
	 */
	private FileStore fileStore;

	public LSKeyStore() {
		super(true);
		fileStore = new FileStore();
	}

	@Override
	public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
		logger.debug("engineGetKey(String label, char[] password) ");
		// check in file store
		KeyStore.Entry e = fileStore.getEntry(alias);
		// A file-store hit wins, and the fallback is asked only when the alias is absent there, so
		// a file entry shadows a key with the same label. The fallback's result, possibly null, is
		// returned as is.
		if (e == null) {
			return Util.findBriviraKey(alias);
		} else {
			if (e instanceof KeyStore.PrivateKeyEntry) {
				return ((KeyStore.PrivateKeyEntry) e).getPrivateKey();
			} else if (e instanceof KeyStore.SecretKeyEntry) {
				return ((KeyStore.SecretKeyEntry) e).getSecretKey();
			}
		}
		// Reached only when the file store holds an entry that is neither a private nor a secret
		// key entry, such as a trusted certificate entry, so e is non-null here.
		throw new java.security.UnrecoverableKeyException(MessageUtil.getError("UNKNOWN_KEYSTORE_KEY_ENTRY", e.getClass().getName()));
	}

	@Override
	public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam) throws KeyStoreException, NoSuchAlgorithmException,	UnrecoverableEntryException {
		logger.debug("engineGetEntry(String alias, ProtectionParameter protParam)");
		KeyStore.Entry e = fileStore.getEntry(alias);
		// A fallback private key is wrapped by getBriviraPrivateKeyEntry and a fallback secret key
		// by SecretKeyEntry; any other result, including null, leaves e null.
		if (e == null) {
			BriviraKey ck = Util.findBriviraKey(alias);
			if (ck instanceof PrivateKey) {
				e = getBriviraPrivateKeyEntry(ck);
			} else if (ck instanceof SecretKey) {
				e = new KeyStore.SecretKeyEntry((SecretKey) ck);
			}
		}
		return e;
	}

	@Override
	public boolean engineEntryInstanceOf(String alias, Class<? extends KeyStore.Entry> entryClass) {
		logger.debug("engineEntryInstanceOf(String alias, Class<? extends Entry> entryClass) {}", entryClass.getName());
		KeyStore.Entry e = null;
		// Lookup failures are logged and treated like a missing alias, so the method answers false
		// instead of throwing.
		try {
			e = engineGetEntry(alias, null);
		} catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableEntryException e1) {
			logger.catching(e1);
		}
		return e != null && entryClass.isInstance(e);
	}

	@Override
	public void engineSetEntry(String alias, KeyStore.Entry entry, KeyStore.ProtectionParameter protParam) throws KeyStoreException {
		logger.debug("engineSetEntry(String alias, Entry entry, ProtectionParameter protParam)");

		BriviraKey k = null;
		java.security.cert.Certificate[] certs = null;
		// Key entries are passed to engineSetKeyEntry with a null password; a private key entry
		// carries its chain, which engineSetKeyEntry requires.
		if (entry instanceof KeyStore.PrivateKeyEntry) {
			KeyStore.PrivateKeyEntry pke = (KeyStore.PrivateKeyEntry) entry;
			engineSetKeyEntry(alias, pke.getPrivateKey(), null, pke.getCertificateChain());
			return;
		} else if (entry instanceof KeyStore.SecretKeyEntry) {
			KeyStore.SecretKeyEntry ske = (KeyStore.SecretKeyEntry) entry;
			engineSetKeyEntry(alias, ske.getSecretKey(), null, null);
			return;
		} else if (entry instanceof KeyStore.TrustedCertificateEntry) {
			KeyStore.TrustedCertificateEntry tce = (KeyStore.TrustedCertificateEntry) entry;
			certs = new java.security.cert.Certificate[] {tce.getTrustedCertificate()};
			try {
				fileStore.addFileEntry(alias, k, certs);
			} catch (CFM2Exception e) {
				throw new KeyStoreException(e);
			}
		} else {
			// Any other Entry subtype is rejected without changing the store.
			throw new KeyStoreException(MessageUtil.getError("UNKNOWN_KEYSTORE_KEY_ENTRY", entry.getClass().getName()));
		}
	}

	@Override
	public boolean engineIsKeyEntry(String alias) {
		logger.debug("engineIsKeyEntry(String alias)");
		try {
			// Uses the full lookup, so keys reachable only through Util.findBriviraKey count as
			// key entries; lookup errors yield false.
			KeyStore.Entry e = engineGetEntry(alias, null);
			return e instanceof KeyStore.PrivateKeyEntry || e instanceof KeyStore.SecretKeyEntry;
		} catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableEntryException e1) {
			logger.catching(e1);
			return false;
		}
	}

	@Override
	public Enumeration<String> engineAliases() {
		logger.debug("engineAliases()");
		// Keys reached only through Util.findBriviraKey are not listed, although
		// engineContainsAlias reports them.
		return fileStore.getAliases();
	}

	@Override
	public boolean engineContainsAlias(String alias) {
		logger.debug("engineContainsAlias(String alias)");
		// Short-circuits, so the fallback lookup runs only when the file store lacks the alias.
		return fileStore.containsAlias(alias) || Util.findBriviraKey(alias) != null;
	}

	@Override
	public int engineSize() {
		logger.debug("engineSize()");
		// Counts file-store entries only, so it can be smaller than the number of aliases
		// engineContainsAlias accepts.
		return fileStore.size();
	}

	@Override
	public void engineLoad(InputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
		logger.debug("engineLoad()");
		// The password is ignored; reading the stream is left entirely to FileStore.load.
		fileStore.load(stream);
	}

	@Override
	public java.security.cert.Certificate engineGetCertificate(String alias) {
		logger.debug("engineGetCertificate(String alias)");
		KeyStore.Entry e;
		try {
			e = engineGetEntry(alias, null);
		} catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableEntryException e1) {
			logger.catching(e1);
			return null;
		}
		// Secret key entries carry no certificate; for a private key entry, getCertificate returns
		// the first element of its chain.
		if(e != null && !(e instanceof KeyStore.SecretKeyEntry)) {
			java.security.cert.Certificate c = null;
			if(e instanceof KeyStore.TrustedCertificateEntry) {
				c = ((KeyStore.TrustedCertificateEntry)e).getTrustedCertificate();
			} else if(e instanceof KeyStore.PrivateKeyEntry) {
				c = ((KeyStore.PrivateKeyEntry)e).getCertificate();
			} else {
				logger.error(MessageUtil.getError("UNKNOWN_KEYSTORE_KEY_ENTRY", e.getClass().getName()));
				return null;
			}
			logger.debug("Certificate: {} {}", alias, c.getType());
			return c;
		}
		return null;
	}

	@Override
	public java.security.cert.Certificate[] engineGetCertificateChain(String alias) {
		logger.debug("engineGetCertificate(String alias)");
		KeyStore.Entry e;
		try {
			e = engineGetEntry(alias, null);
		} catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableEntryException e1) {
			logger.catching(e1);
			return null;
		}
		// Only private key entries carry a chain; trusted certificate and secret key entries yield
		// null, as does a lookup failure.
		if(e != null && e instanceof KeyStore.PrivateKeyEntry) {
			return ((KeyStore.PrivateKeyEntry)e).getCertificateChain();
		}
		return null;
	}

	@Override
	public Date engineGetCreationDate(String alias) {
		logger.debug(" engineGetCreationDate(String alias)");
		Date d = null;
		// Example: an alias known only through Util.findBriviraKey has no file-store date, so the
		// current time is returned; an unknown alias returns null.
		if(engineContainsAlias(alias)) {
			d = fileStore.getCreationDate(alias);
			if(d == null) {
				d = new Date();
			}
		}
		return d;
	}

	@Override
	public void engineSetKeyEntry(String alias, Key key, char[] password, java.security.cert.Certificate[] chain) throws KeyStoreException {
		logger.debug("engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)");
		// Checked before anything is persisted, so a private key without a chain is rejected with
		// no side effects; a secret key may come with a null chain.
		if (key instanceof PrivateKey && chain == null) {
			throw new KeyStoreException("CERTIFICATE_IS_INVALID");
		}

		BriviraKey briviraKey = null;
		if (key instanceof BriviraKey) {
			logger.debug("Key is Brivira Generated Key");
			briviraKey = (BriviraKey) key;
			try {
				// A key that is already a BriviraKey is persisted first, then every Brivira public
				// key in the chain. A failure aborts before the file entry is written, but
				// persistKey calls already made are not undone here.
				Util.persistKey(briviraKey);
			} catch (CFM2Exception e) {
				throw new KeyStoreException(e);
			}
			if (chain != null) {
				for (java.security.cert.Certificate c : chain) {
					PublicKey k = c.getPublicKey();
					if (k instanceof BriviraKey) {
						logger.debug("Found Brivira Public Key");
						try {
							Util.persistKey((BriviraKey) k);
						} catch (CFM2Exception e) {
							throw new KeyStoreException(e);
						}
					} else {
						// Non-Brivira public keys in the chain are skipped without error.
						logger.debug("Got a public key of class {} ignoring", k.getClass().getName());
					}
				}
			}
		} else {
			try {
				// Foreign keys are imported with the alias as label; the result is cast to
				// BriviraKey and becomes the key recorded in the file store.
				briviraKey = (BriviraKey) ImportKey.importKey(key, new BriviraKeyGenAlgorithmParameterSpec(alias, true, true));
				logger.debug("Key is a foreign key.. Imported successfully");
			} catch (InvalidKeyException e) {
				throw new KeyStoreException(e);
			}
		}

		try {
			// Runs only after persisting or importing has succeeded; a CFM2Exception from the
			// store is wrapped as KeyStoreException.
			fileStore.addFileEntry(alias, briviraKey, chain);
		} catch (CFM2Exception e) {
			throw new KeyStoreException(e);
		}

	}

	@Override
	public void engineSetCertificateEntry(String alias, java.security.cert.Certificate cert) throws KeyStoreException {
		logger.debug("engineSetCertificateEntry(String alias, Certificate cert)");
		if (cert == null) {
			throw new KeyStoreException("CERTIFICATE_IS_INVALID");
		}
		// A new alias gets a certificate-only entry with a null key, while an existing alias, even
		// a key entry, has its certificate swapped through replaceCertificate.
		if (!fileStore.containsAlias(alias)) {
			try {
				fileStore.addFileEntry(alias, null, new java.security.cert.Certificate[] {cert});
			} catch (CFM2Exception e) {
				throw new KeyStoreException(e);
			}
		} else {
			fileStore.replaceCertificate(alias, cert);
		}
	}

	@Override
	public void engineDeleteEntry(String alias) throws KeyStoreException {
		logger.debug("engineDeleteEntry(String alias)");
		// Only the file store is touched. engineContainsAlias also consults Util.findBriviraKey, so
		// it may still report the alias.
		fileStore.deleteFileEntry(alias);
	}

	@Override
	public boolean engineIsCertificateEntry(String alias) {
		logger.debug("engineIsCertificateEntry(String alias)");
		try {
			// Unlike engineIsKeyEntry, there is no Util.findBriviraKey fallback.
			return fileStore.getEntry(alias) instanceof KeyStore.TrustedCertificateEntry;
		} catch (UnrecoverableKeyException e) {
			logger.catching(e);
			logger.warn("Got error {} from FileStore.getEntry", e.getMessage());
			return false;
		}
	}

	@Override
	public String engineGetCertificateAlias(java.security.cert.Certificate cert) {
		logger.debug("engineGetCertificateAlias(Certificate cert)");
		// Searches the file store only, so certificates reachable only through fallback keys are
		// not matched.
		return fileStore.getAlias(cert);
	}

	@Override
	public void engineStore(OutputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
		logger.debug("engineStore(OutputStream stream, char[] password)");
		// As with engineLoad, the password is ignored and FileStore.store writes the contents.
		fileStore.store(stream);
	}


}
