// Stands in for the HSM (a device these machines can't have): its users, sessions and key storage.
package hsmstub;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.crypto.ec.CustomNamedCurves;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.math.ec.ECPoint;

/**
 * Stands in for the HSM (a device these machines can't have): its partitions and crypto users,
 * its sessions and its key storage. Users come from hsm-users.properties (or the file that the
 * system property hsm.stub.users names); keys made or marked persistent are kept in the file that
 * the system property hsm.stub.store names (default brivira-hsm-stub.store under java.io.tmpdir),
 * session keys only in memory.
 */
final class HsmState {

	// Status codes, the numbers the Brivira API reads (CFM2Exception, the signature classes).
	static final int OK = 0;
	static final int ERR_PSS_MISMATCH = 27;
	static final int ERR_SIGNATURE_MISMATCH = 64;
	static final int RET_SIGNATURE_VERIFICATION_FAILED = 239;
	static final int ERR_NOT_LOGGED_IN = 0x60000080;
	static final int ERR_CREDENTIALS_NOT_FOUND = 0x60000081;
	static final int ERR_INVALID_CREDENTIALS = 0x60000083;
	static final int ERR_UNSUPPORTED_CURVE = 0x60000085;
	// The stand-in's own codes for the remaining failures.
	static final int ERR_FAILED = 0x30000001;
	static final int ERR_KEY_HANDLE = 0x30000002;
	static final int ERR_BAD_ARGUMENT = 0x30000003;
	static final int ERR_BUFFER_TOO_SMALL = 0x30000004;
	static final int ERR_KEY_TYPE = 0x30000005;
	static final int ERR_NOT_EXTRACTABLE = 0x30000006;
	static final int ERR_BAD_DATA = 0x30000007;

	// Key classes and types, the numbers of BriviraKeyAttributes.
	static final int CLASS_PUBLIC = 2, CLASS_PRIVATE = 3, CLASS_SECRET = 4;
	static final int TYPE_RSA = 0, TYPE_EC = 3, TYPE_GENERIC = 0x10, TYPE_DES3 = 0x15, TYPE_AES = 0x1F;

	// Curve NIDs, which the API also passes as its curveId (its CIds are other numbers: see curveNidOfCid).
	static final int NID_P256 = 415, NID_P384 = 715, NID_K256 = 714;

	/** Fails an operation with a status. */
	static final class HsmError extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int status;

		HsmError(int status) {
			super("status 0x" + Integer.toHexString(status));
			this.status = status;
		}
	}

	/** A key object: its attributes and its material (PKCS#8, X.509 or raw bytes). */
	static final class KeyRecord {
		long handle;
		String partition;
		String label;
		int keyClass;
		int keyType;
		boolean extractable;
		boolean persistent;
		boolean local;
		int curveNid;
		byte[] material;
		/** X.509 encoding of the public half, for private keys. */
		byte[] publicPart;
	}

	private static final class Session {
		final String partition;

		Session(String partition) {
			this.partition = partition;
		}
	}

	static final Provider BC = new BouncyCastleProvider();

	private static final Map<Long, KeyRecord> keys = new TreeMap<>();
	private static final Map<Integer, Session> sessions = new HashMap<>();
	private static Properties users;
	private static boolean loaded;
	private static long nextHandle = 1;
	private static int nextSession = 1;

	private HsmState() {
	}

	static int appId() {
		return (int) ProcessHandle.current().pid();
	}

	// ---------------------------------------------------------------- users and sessions

	private static synchronized Properties users() {
		if (users == null) {
			Properties p = new Properties();
			String file = System.getProperty("hsm.stub.users");
			try (InputStream in = file != null ? new FileInputStream(file)
					: HsmState.class.getClassLoader().getResourceAsStream("hsm-users.properties")) {
				if (in != null) {
					p.load(in);
				}
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			users = p;
		}
		return users;
	}

	/** Logs a crypto user in to a partition and opens a session; returns its id. */
	static synchronized int login(String partition, String user, String password) {
		if (partition == null || user == null || password == null || user.isEmpty() || password.isEmpty()) {
			throw new HsmError(ERR_CREDENTIALS_NOT_FOUND);
		}
		Properties p = users();
		boolean known = false;
		for (String name : p.getProperty("partitions", "").split(",")) {
			known |= name.trim().equals(partition);
		}
		if (!known || !password.equals(p.getProperty(partition + "." + user))) {
			throw new HsmError(ERR_INVALID_CREDENTIALS);
		}
		int id = nextSession++;
		sessions.put(id, new Session(partition));
		return id;
	}

	/** The partition of an open session. */
	static synchronized String partition(int session) {
		Session s = sessions.get(session);
		if (s == null) {
			throw new HsmError(ERR_NOT_LOGGED_IN);
		}
		return s.partition;
	}

	// ---------------------------------------------------------------- key storage

	private static Path storePath() {
		String file = System.getProperty("hsm.stub.store");
		return file != null ? Paths.get(file) : Paths.get(System.getProperty("java.io.tmpdir"), "brivira-hsm-stub.store");
	}

	private static void load() {
		if (loaded) {
			return;
		}
		loaded = true;
		Path path = storePath();
		if (!Files.exists(path)) {
			return;
		}
		try {
			for (String line : Files.readAllLines(path, StandardCharsets.UTF_8)) {
				if (line.isBlank() || line.startsWith("#")) {
					continue;
				}
				String[] f = line.split(" ");
				KeyRecord k = new KeyRecord();
				k.handle = Long.parseLong(f[0]);
				k.partition = text(f[1]);
				k.label = text(f[2]);
				k.keyClass = Integer.parseInt(f[3]);
				k.keyType = Integer.parseInt(f[4]);
				k.extractable = Boolean.parseBoolean(f[5]);
				k.local = Boolean.parseBoolean(f[6]);
				k.curveNid = Integer.parseInt(f[7]);
				k.material = bytes(f[8]);
				k.publicPart = bytes(f[9]);
				k.persistent = true;
				keys.put(k.handle, k);
				nextHandle = Math.max(nextHandle, k.handle + 1);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static void save() {
		StringBuilder sb = new StringBuilder("# Stands in for the HSM's key storage: the persistent keys of the HSM stand-in.\n");
		for (KeyRecord k : keys.values()) {
			if (k.persistent) {
				sb.append(k.handle).append(' ').append(b64(k.partition)).append(' ').append(b64(k.label)).append(' ')
						.append(k.keyClass).append(' ').append(k.keyType).append(' ').append(k.extractable).append(' ')
						.append(k.local).append(' ').append(k.curveNid).append(' ').append(b64(k.material)).append(' ')
						.append(b64(k.publicPart)).append('\n');
			}
		}
		try {
			Path path = storePath().toAbsolutePath();
			Files.createDirectories(path.getParent());
			Path tmp = Files.createTempFile(path.getParent(), path.getFileName().toString(), ".tmp");
			Files.write(tmp, sb.toString().getBytes(StandardCharsets.UTF_8));
			Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static String b64(String s) {
		return s == null ? "-" : b64(s.getBytes(StandardCharsets.UTF_8));
	}

	private static String b64(byte[] b) {
		return b == null ? "-" : "=" + Base64.getEncoder().encodeToString(b);
	}

	private static String text(String f) {
		return f.equals("-") ? null : new String(bytes(f), StandardCharsets.UTF_8);
	}

	private static byte[] bytes(String f) {
		return f.equals("-") ? null : Base64.getDecoder().decode(f.substring(1));
	}

	/** Adds a key made in a session; a persistent one is written to the store at once. */
	static synchronized long add(int session, KeyRecord k) {
		load();
		k.partition = partition(session);
		k.handle = nextHandle++;
		keys.put(k.handle, k);
		if (k.persistent) {
			save();
		}
		return k.handle;
	}

	/** The key with this handle in the session's partition. */
	static synchronized KeyRecord get(int session, long handle) {
		return find(partition(session), handle);
	}

	private static KeyRecord find(String partition, long handle) {
		load();
		KeyRecord k = keys.get(handle);
		if (k == null || !k.partition.equals(partition)) {
			throw new HsmError(ERR_KEY_HANDLE);
		}
		return k;
	}

	/** The keys of the session's partition, in handle order. */
	static synchronized List<KeyRecord> all(int session) {
		load();
		String partition = partition(session);
		List<KeyRecord> out = new ArrayList<>();
		for (KeyRecord k : keys.values()) {
			if (k.partition.equals(partition)) {
				out.add(k);
			}
		}
		return out;
	}

	/** Makes a key persistent: from now on it is kept in the store. */
	static synchronized void persist(KeyRecord k) {
		k.persistent = true;
		save();
	}

	// ---------------------------------------------------------------- key material

	static String curveName(int nid) {
		switch (nid) {
		case NID_P256:
			return "secp256r1";
		case NID_P384:
			return "secp384r1";
		case NID_K256:
			return "secp256k1";
		default:
			throw new HsmError(ERR_UNSUPPORTED_CURVE);
		}
	}

	/** The curve NID of a curve id (CId) as the API numbers them: P-256 2, P-384 3, secp256k1 5. */
	static int curveNidOfCid(int cid) {
		switch (cid) {
		case 2:
			return NID_P256;
		case 3:
			return NID_P384;
		case 5:
			return NID_K256;
		default:
			throw new HsmError(ERR_UNSUPPORTED_CURVE);
		}
	}

	private record CurveOid(int nid, String oid) {
	}

	private static final CurveOid[] CURVE_OIDS = { new CurveOid(NID_P256, "1.2.840.10045.3.1.7"),
			new CurveOid(NID_P384, "1.3.132.0.34"), new CurveOid(NID_K256, "1.3.132.0.10") };

	/** The curve NID of a named-curve OID (the parameters of an EC key's algorithm). */
	static int curveNidOf(ASN1Encodable params) {
		for (CurveOid c : CURVE_OIDS) {
			if (params instanceof ASN1ObjectIdentifier && ((ASN1ObjectIdentifier) params).getId().equals(c.oid())) {
				return c.nid();
			}
		}
		throw new HsmError(ERR_UNSUPPORTED_CURVE);
	}

	private static AlgorithmIdentifier ecAlgorithm(int nid) {
		for (CurveOid c : CURVE_OIDS) {
			if (c.nid() == nid) {
				return new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey, new ASN1ObjectIdentifier(c.oid()));
			}
		}
		throw new HsmError(ERR_UNSUPPORTED_CURVE);
	}

	static X9ECParameters curve(int nid) {
		return CustomNamedCurves.getByName(curveName(nid));
	}

	/** PKCS#8 of an EC private scalar as the JDK writes it: ECPrivateKey { 1, s }, no parameters, no public key. */
	static byte[] ecPkcs8(int nid, BigInteger s) throws IOException {
		if (s.signum() <= 0 || s.compareTo(curve(nid).getN()) >= 0) {
			throw new HsmError(ERR_BAD_ARGUMENT);
		}
		return new PrivateKeyInfo(ecAlgorithm(nid),
				new org.bouncycastle.asn1.sec.ECPrivateKey(curve(nid).getN().bitLength(), s)).getEncoded(ASN1Encoding.DER);
	}

	/** X.509 of an EC public point (uncompressed), on the named curve. */
	static byte[] ecX509(int nid, ECPoint q) throws IOException {
		return new SubjectPublicKeyInfo(ecAlgorithm(nid), q.normalize().getEncoded(false)).getEncoded(ASN1Encoding.DER);
	}

	/**
	 * A key record (class, type, material) from key data as importKey and unwrapKey take it: a
	 * raw secret, PKCS#8 for a private key, X.509 for a public key. EC keys are stored in the
	 * JDK's PKCS#8 form, with the public point d*G beside a private key.
	 */
	static KeyRecord fromData(int keyClass, int keyType, byte[] data) {
		KeyRecord k = new KeyRecord();
		k.keyClass = keyClass;
		k.keyType = keyType;
		if (data == null || data.length == 0) {
			throw new HsmError(ERR_BAD_ARGUMENT);
		}
		try {
			if (keyClass == CLASS_SECRET && (keyType == TYPE_AES || keyType == TYPE_DES3 || keyType == TYPE_GENERIC)) {
				int n = data.length;
				if ((keyType == TYPE_AES && n != 16 && n != 24 && n != 32) || (keyType == TYPE_DES3 && n != 24)) {
					throw new HsmError(ERR_BAD_ARGUMENT);
				}
				k.material = data.clone();
			} else if (keyClass == CLASS_PRIVATE && keyType == TYPE_RSA) {
				Key key = KeyFactory.getInstance("RSA", "SunRsaSign").generatePrivate(new PKCS8EncodedKeySpec(data));
				if (!(key instanceof RSAPrivateCrtKey)) {
					throw new HsmError(ERR_BAD_ARGUMENT);
				}
				k.material = key.getEncoded();
				k.publicPart = rsaPublicOf((RSAPrivateCrtKey) key);
			} else if (keyClass == CLASS_PRIVATE && keyType == TYPE_EC) {
				PrivateKeyInfo info = PrivateKeyInfo.getInstance(data);
				k.curveNid = curveNidOf(info.getPrivateKeyAlgorithm().getParameters());
				BigInteger d = org.bouncycastle.asn1.sec.ECPrivateKey.getInstance(info.parsePrivateKey()).getKey();
				k.material = ecPkcs8(k.curveNid, d);
				k.publicPart = ecX509(k.curveNid, curve(k.curveNid).getG().multiply(d));
			} else if (keyClass == CLASS_PUBLIC && keyType == TYPE_RSA) {
				k.material = KeyFactory.getInstance("RSA", "SunRsaSign").generatePublic(new X509EncodedKeySpec(data)).getEncoded();
			} else if (keyClass == CLASS_PUBLIC && keyType == TYPE_EC) {
				SubjectPublicKeyInfo info = SubjectPublicKeyInfo.getInstance(data);
				k.curveNid = curveNidOf(info.getAlgorithm().getParameters());
				k.material = ecX509(k.curveNid, curve(k.curveNid).getCurve().decodePoint(info.getPublicKeyData().getBytes()));
			} else {
				throw new HsmError(ERR_KEY_TYPE);
			}
		} catch (HsmError e) {
			throw e;
		} catch (Exception e) {
			throw new HsmError(ERR_BAD_ARGUMENT);
		}
		return k;
	}

	/**
	 * What exportKey gives: a secret's raw value, a private key's PKCS#8, an EC public key's
	 * point 04||X||Y, an RSA public key's X.509. Private and secret keys must be extractable.
	 */
	static byte[] exportValue(KeyRecord k) throws Exception {
		if (k.keyClass == CLASS_PUBLIC) {
			return k.keyType == TYPE_EC ? point(k) : k.material;
		}
		if (!k.extractable) {
			throw new HsmError(ERR_NOT_EXTRACTABLE);
		}
		return k.material.clone();
	}

	static int primeBytes(int nid) {
		return nid == NID_P384 ? 48 : 32;
	}

	/** secp256k1 needs Bouncy Castle (Java 17's SunEC lacks it); the other curves use SunEC. */
	static KeyFactory ecKeyFactory(int nid) throws Exception {
		return nid == NID_K256 ? KeyFactory.getInstance("EC", BC) : KeyFactory.getInstance("EC", "SunEC");
	}

	static KeyPairGenerator ecKeyPairGenerator(int nid) throws Exception {
		return nid == NID_K256 ? KeyPairGenerator.getInstance("EC", BC) : KeyPairGenerator.getInstance("EC", "SunEC");
	}

	static KeyRecord require(KeyRecord k, int keyClass, int keyType) {
		if (k.keyClass != keyClass || k.keyType != keyType) {
			throw new HsmError(ERR_KEY_TYPE);
		}
		return k;
	}

	/** The private key of a private key record. */
	static PrivateKey privateKey(KeyRecord k) throws Exception {
		if (k.keyClass != CLASS_PRIVATE) {
			throw new HsmError(ERR_KEY_TYPE);
		}
		PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(k.material);
		return k.keyType == TYPE_RSA ? KeyFactory.getInstance("RSA", "SunRsaSign").generatePrivate(spec)
				: ecKeyFactory(k.curveNid).generatePrivate(spec);
	}

	/** The public key of a public or private key record. */
	static PublicKey publicKey(KeyRecord k) throws Exception {
		byte[] x509 = k.keyClass == CLASS_PUBLIC ? k.material : k.publicPart;
		if (x509 == null) {
			throw new HsmError(ERR_KEY_TYPE);
		}
		X509EncodedKeySpec spec = new X509EncodedKeySpec(x509);
		return k.keyType == TYPE_RSA ? KeyFactory.getInstance("RSA", "SunRsaSign").generatePublic(spec)
				: ecKeyFactory(k.curveNid).generatePublic(spec);
	}

	/** The key of an RSA record for a raw RSA operation: private or public, as the record is. */
	static Key rsaKey(KeyRecord k) throws Exception {
		if (k.keyType != TYPE_RSA) {
			throw new HsmError(ERR_KEY_TYPE);
		}
		return k.keyClass == CLASS_PRIVATE ? privateKey(k) : publicKey(k);
	}

	/** The secret key of an AES, DES3 or generic secret record. */
	static SecretKeySpec secretKey(KeyRecord k, int keyType) {
		require(k, CLASS_SECRET, keyType);
		return new SecretKeySpec(k.material, keyType == TYPE_AES ? "AES" : keyType == TYPE_DES3 ? "DESede" : "Generic");
	}

	/** The public half of an RSA private key as X.509. */
	static byte[] rsaPublicOf(RSAPrivateCrtKey key) throws Exception {
		return KeyFactory.getInstance("RSA", "SunRsaSign")
				.generatePublic(new RSAPublicKeySpec(key.getModulus(), key.getPublicExponent())).getEncoded();
	}

	/** An unsigned big-endian number padded (or cut) on the left to len bytes. */
	static byte[] fixed(BigInteger v, int len) {
		byte[] b = v.toByteArray();
		byte[] out = new byte[len];
		int n = Math.min(b.length, len);
		System.arraycopy(b, b.length - n, out, len - n, n);
		return out;
	}

	static byte[] unsigned(BigInteger v) {
		byte[] b = v.toByteArray();
		return b.length > 1 && b[0] == 0 ? Arrays.copyOfRange(b, 1, b.length) : b;
	}

	// ---------------------------------------------------------------- attributes

	/**
	 * The attributes of a key in the layout BriviraKeyAttributes parses (big-endian): a reserved
	 * word (0), the attribute count, the buffer size, then per attribute its type, its
	 * size and its value. The label ends with a zero byte. An RSA key gives its modulus, modulus
	 * bits and public exponent; an EC key its curve NID in the modulus bits and its point (0x04,
	 * X, Y) in the modulus; a secret key its value length in bytes.
	 */
	static byte[] attributes(KeyRecord k) throws Exception {
		ByteArrayOutputStream entries = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(entries);
		int count = 0;
		count += flag(d, 0x000, k.keyClass);
		count += flag(d, 0x100, k.keyType);
		count += flag(d, 0x001, k.persistent ? 1 : 0);
		count += flag(d, 0x002, k.keyClass == CLASS_PUBLIC ? 0 : 1);
		count += flag(d, 0x162, k.extractable ? 1 : 0);
		count += flag(d, 0x163, k.local ? 1 : 0);
		count += flag(d, 0x103, k.keyClass != CLASS_PUBLIC && !k.extractable ? 1 : 0);
		byte[] label = (k.label == null ? "" : k.label).getBytes(StandardCharsets.UTF_8);
		count += entry(d, 0x003, Arrays.copyOf(label, label.length + 1));
		if (k.keyType == TYPE_RSA) {
			RSAPublicKey pub = (RSAPublicKey) publicKey(k);
			count += entry(d, 0x120, unsigned(pub.getModulus()));
			count += entry(d, 0x121, word(pub.getModulus().bitLength()));
			count += entry(d, 0x122, unsigned(pub.getPublicExponent()));
		} else if (k.keyType == TYPE_EC) {
			count += entry(d, 0x121, word(k.curveNid));
			count += entry(d, 0x120, point(k));
		} else {
			count += entry(d, 0x161, word(k.material.length));
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(out);
		o.writeInt(0);
		o.writeInt(count);
		o.writeInt(12 + entries.size());
		o.write(entries.toByteArray());
		return out.toByteArray();
	}

	/** The uncompressed point of an EC key: 0x04, then X and Y of the curve's prime size each. */
	static byte[] point(KeyRecord k) throws Exception {
		ECPublicKey pub = (ECPublicKey) publicKey(k);
		int n = primeBytes(k.curveNid);
		byte[] out = new byte[1 + 2 * n];
		out[0] = 4;
		System.arraycopy(fixed(pub.getW().getAffineX(), n), 0, out, 1, n);
		System.arraycopy(fixed(pub.getW().getAffineY(), n), 0, out, 1 + n, n);
		return out;
	}

	private static byte[] word(int value) {
		return new byte[] { (byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value };
	}

	private static int flag(DataOutputStream d, int type, int value) throws IOException {
		return entry(d, type, new byte[] { (byte) value });
	}

	private static int entry(DataOutputStream d, int type, byte[] value) throws IOException {
		d.writeInt(type);
		d.writeInt(value.length);
		d.write(value);
		return 1;
	}
}
