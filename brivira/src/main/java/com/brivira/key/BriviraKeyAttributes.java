/*
 * Turns a raw attribute buffer into typed key properties: the constructor copies the buffer and
 * parses it at once, so the getters only return fields filled in by that single pass. The buffer
 * starts with a 4-byte word, a 4-byte record count and another 4-byte word, followed by records of
 * a 4-byte type, a 4-byte size and size bytes of value. Attributes missing from the buffer leave
 * their fields at zero, false or null.
 */
package com.brivira.key;

import com.brivira.cfm2.Util;
import com.brivira.utils.MessageUtil;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.spec.ECPoint;
import java.util.Arrays;

public class BriviraKeyAttributes {
	public static final int ATTR_CLASS              	        = 0x00000000;
	public static final int CLASS_PUBLIC_KEY   	                = 0x00000002;
	public static final int CLASS_PRIVATE_KEY		= 0x00000003;
	public static final int CLASS_SECRET_KEY		= 0x00000004;

	public static final int ATTR_KEY_TYPE			= 0x00000100;
	public static final int KEY_TYPE_ANY			= 0xFFFFFFFF;
	public static final int KEY_TYPE_RSA			= 0x00000000;
	public static final int KEY_TYPE_DSA			= 0x00000001;
	public static final int KEY_TYPE_ECDSA			= 0x00000003;
	public static final int KEY_TYPE_EC			= 0x00000003;
	public static final int KEY_TYPE_GENERIC_SECRET	        = 0x00000010;
	public static final int KEY_TYPE_RC4			= 0x00000012;
	public static final int KEY_TYPE_DES			= 0x00000013;
	public static final int KEY_TYPE_DES3			= 0x00000015;
	public static final int KEY_TYPE_AES			= 0x0000001F;
	public static final int KEY_TYPE_VENDOR_DEFINED	        = 0x80000000;

	public static final int ATTR_TOKEN				= 0x00000001;
	public static final int ATTR_PRIVATE			= 0x00000002;
	public static final int ATTR_ENCRYPT			= 0x00000104;
	public static final int ATTR_DECRYPT			= 0x00000105;
	public static final int ATTR_WRAP				= 0x00000106;
	public static final int ATTR_UNWRAP				= 0x00000107;
	public static final int ATTR_SIGN				= 0x00000108;
	public static final int ATTR_VERIFY			= 0x0000010A;
	public static final int ATTR_CKA_LOCAL			= 0x00000163;
	public static final int ATTR_SENSITIVE			= 0x00000103;
	public static final int ATTR_EXTRACTABLE	        = 0x00000162;
	public static final int ATTR_LABEL				= 0x00000003;
	public static final int ATTR_ID					= 0x00000102;
	public static final int ATTR_VALUE_LEN			= 0x00000161;
	public static final int ATTR_UNKNOWN			= 0x00000173;
	public static final int ATTR_MODULUS			= 0x00000120;
	public static final int ATTR_MODULUS_BITS		= 0x00000121;
	public static final int ATTR_PUBLIC_EXPONENT	= 0x00000122;
	public static final int ATTR_VENDOR_DEFINED     = 0x80000000;

	private byte[] attributes;
	private int keyClass;
	private int keyType;
	private boolean persistent;
	private boolean extractable;
	private boolean imported;
	private boolean isprivate;
	private String label;
	private byte[] publicExponent;
	private byte[] modulus;
	private int modulusBits;
	private int valueSize;

	public BriviraKeyAttributes(byte[] attributes) {
		if (attributes == null) throw new IllegalArgumentException(MessageUtil.getError("BAD_ATTRIBUTE_BUFFER"));

		// Copying first means that changes the caller makes to its array after construction never
		// reach the parsed fields.
		this.attributes = new byte[attributes.length];
		System.arraycopy(attributes, 0, this.attributes, 0, attributes.length);

		parseAttributes();
	}

	private void parseAttributes() {
		ByteBuffer b = ByteBuffer.wrap(attributes);

		// ByteBuffer reads big-endian by default, so the count and every record header are read as
		// big-endian ints.
		b.position(b.position() + 4); // skip leading header word
		int attributes_count = b.getInt();
		b.position(b.position() + 4); // skip header word after count

		int type, size;
		byte[] bytes;

		// The single-byte cases read one byte and the modulus-bits case reads four, so the
		// position stays aligned with the next record only when a record's size matches what its
		// case reads.
		for (int i = 0; i < attributes_count; i++) {
			type = b.getInt();
			size = b.getInt();

			switch (type) {
			case ATTR_KEY_TYPE:
				// b.get() is a signed byte widened to int, so 0x1F gives 31 (KEY_TYPE_AES), while
				// a byte above 0x7F would give a negative value.
				keyType = b.get();
				break;

			case ATTR_CLASS:
				keyClass = b.get();
				break;

			case ATTR_TOKEN:
				persistent = b.get() == 1;
				break;

			case ATTR_PRIVATE:
				isprivate = b.get() == 1;
				break;

			case ATTR_EXTRACTABLE:
				extractable = b.get() == 1;
				break;

			case ATTR_CKA_LOCAL:
				// The flag is inverted: a stored byte of 0 marks the key as imported.
				imported = b.get() == 0;
				break;

			case ATTR_MODULUS:
				modulus = new byte[size];
				b.get(modulus);
				break;

			case ATTR_MODULUS_BITS:
				modulusBits = b.getInt();
				break;

			case ATTR_VALUE_LEN:
				bytes = new byte[size];
				b.get(bytes);
				// Read as an unsigned big-endian number, so the bytes 00 00 00 20 give 32.
				valueSize = new BigInteger(1, bytes).intValue();
				break;

			case ATTR_PUBLIC_EXPONENT:
				publicExponent = new byte[size];
				b.get(publicExponent);
				break;

			case ATTR_LABEL:
				bytes = new byte[size];
				b.get(bytes);
				label = new String(bytes);
				// Cuts the label at its first NUL. If the value holds no NUL, indexOf returns -1
				// and substring throws StringIndexOutOfBoundsException.
				label = label.substring(0, label.indexOf(0));
				break;

			default:
				// Unknown types are skipped by consuming their size bytes, which keeps the next
				// record aligned.
				bytes = new byte[size]; // ignore unknown attribute
				b.get(bytes);
			}
		}
	}

	public int getKeyClass() {
		return keyClass;
	}

	public int getKeyType() {
		return keyType;
	}

	public boolean isPersistent() {
		return persistent;
	}

	public boolean isExtractable() {
		return extractable;
	}

	public boolean isImported() {
		return imported;
	}

	public boolean isPrivate() {
		return isprivate;
	}

	public String getLabel() {
		return label;
	}

	public BigInteger getPublicExponent() {
		// Throws NullPointerException when no public exponent record was parsed.
		return new BigInteger(1, publicExponent); // positive integer: 1
	}

	public BigInteger getModulus() {
		return new BigInteger(1, modulus); // positive integer: 1
	}

	public int getModulusBits() {
		return modulusBits;
	}

	public ECPoint getPublicPoint() {
		// The coordinate length comes from the curve chosen for modulusBits. With 32-byte
		// coordinates and a 65-byte modulus value, byte 0 is skipped, x is bytes 1 to 32 and y is
		// bytes 33 to 64.
		int pointSize = Util.getCurvePrimeBytes(Util.getECCurveCId(getModulusBits()));

		byte[] xa = Arrays.copyOfRange(modulus, 1, 1 + pointSize);
		byte[] ya = Arrays.copyOfRange(modulus, 1 + pointSize, modulus.length);

		BigInteger x = new BigInteger(1, xa);
		BigInteger y = new BigInteger(1, ya);

		return new ECPoint(x, y);
        }

	public int getValueSize() {
		return valueSize;
    }
}
