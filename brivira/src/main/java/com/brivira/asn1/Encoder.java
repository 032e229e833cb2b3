package com.brivira.asn1;

import com.brivira.utils.SizeUtil;

import java.math.BigInteger;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 
 * Utility class to perform asn1 encoding.
 * Data is encoded as tag-length-value.
 *
 */
@Deprecated
public class Encoder extends ASN1 {
	
	/**
	 * 
	 * @return returns the ASN.1 bit encoding of a NULL
	 */
	public static byte[] encodeNull() {	return new byte[] { 5,0 }; }
		
	/**
	 * 
	 * @param id A raw bit encoding, without the tag and length segmentation, of an ObjectIdentifier 
	 * @return Returns the ASN.1 bit encoding of the passed in OID
	 */
	public static byte[] encodeOid(byte[] id) {
		// A null id gives null rather than an encoding.
		if ( id == null ) return null;
		return encodeItems((byte) 6,id);
	}

	/**************
	 * The encodeIntegerRaw method first calls the getSzBytes function
	 * to get the amount of bytes needed to encode the length field  
	 * 
	 * @param i raw bytes to be encoded as an asn1 integer format
	 * @return an asn.1 integer encoding of the raw big-endian ordered bytes
	 * passed in. 
	 */
	public static byte[] encodeIntegerRaw(byte[] i) {
		if ( i == null ) return null;
		// The bytes are copied unchanged and no sign byte is added, so a leading byte of 0x80 or
		// above reads as negative to a signed decoder.
		byte[] szbytes = getSzBytes(i.length);	
		
		byte[] enc = new byte[1 + i.length + szbytes.length];
		enc[0] = 2;
		System.arraycopy(szbytes,0,enc,1,szbytes.length);
		System.arraycopy(i,0,enc,1 + szbytes.length,i.length);
		
		return enc;
	}
	
	/**
	 * 
	 * @param i a non-negative BigInteger
	 * @return an ASN.1 integer encoding of the two's-complement bytes of the BigInteger, which include
	 * a zero prefix byte where needed to conform to ASN.1 positive integer formatting. 
	 */
	public static byte[] encodePositiveBigInteger(BigInteger i) { 
		byte[] ib,szbytes,encbytes;
		
		if ( i == null ) return null;
		
		// toByteArray keeps a sign byte where needed, e.g. 128 gives 00 80, so the result is 02 02
		// 00 80.
		ib = i.toByteArray();
		szbytes = getSzBytes(ib.length);
		encbytes = new byte[1 + szbytes.length + ib.length];
		
		int encoffset = 0;
		System.arraycopy(new byte[] { 2 },0,encbytes,encoffset,1);
		++encoffset;
		System.arraycopy(szbytes,0,encbytes,encoffset,szbytes.length);
		encoffset += szbytes.length;
		System.arraycopy(ib,0,encbytes,encoffset,ib.length);
		
		return encbytes;
	}

	/**
	 * 
	 * @param i - a non-negative BigInteger
	 * @return asn1 ordered byte array including (tag-length-value) encoding of BigInteger i.
	 * The raw bytes are rounded with roundup8 when the length fits the short form,
	 * otherwise with roundupnext8, and then tagged and sized. 
	 */
	public static byte[] encodeBigInteger(BigInteger i) { 
		byte[] ib,szbytes,encbytes;
		byte[] intbytes;
		
		if ( i == null ) return null;
		
		ib = SizeUtil.bigIntToRawBytes(i);
		szbytes = getSzBytes(ib.length);
		
		if ( szbytes.length == 1 )
			//short-form length
			intbytes = SizeUtil.roundup8(i); 
		else {
			intbytes = SizeUtil.roundupnext8(i);
			// The length must be recomputed because the rounded value can be longer than the raw
			// bytes.
			szbytes = getSzBytes(intbytes.length);
		}
		// Applied after rounding so that zero always encodes as 02 01 00, whatever the rounding
		// returned.
		if (i.equals(BigInteger.ZERO))
		{
			//a zero integer is encoded with length 1 and a single zero byte
			szbytes = new byte[]{(byte)1};
			intbytes = new byte[]{(byte)0};
		}
		
		encbytes = new byte[1 + szbytes.length + intbytes.length];
		
		int encoffset = 0;
		System.arraycopy(new byte[] { 2 },0,encbytes,encoffset,1);
		++encoffset;
		System.arraycopy(szbytes,0,encbytes,encoffset,szbytes.length);
		encoffset += szbytes.length;
		System.arraycopy(intbytes,0,encbytes,encoffset,intbytes.length);
		
		return encbytes;
	}
	
	/**
	 * 
	 * @param items - byte array of asn1 encoded bytes. The preferred usage is each item is a tag-length-value asn1 data
	 * @return byte array of 0x04 tagged items with size segments
	 */
	public static byte[] encodeOctectString(byte[] ...items) {
		return encodeItems((byte) 0x04,items);
	}
	
	/**
	 * 
	 * @param items asn1 encoded items of tag-length-value
	 * @return 0x30 tagged tag-length-value
	 */
	public static byte[] encodeSequence(byte[] ...items) {
		return encodeItems((byte) 0x30,items);
	}
	
	public static byte[] encodeSet(byte[] ...items) {
		return encodeItems((byte) 0x31,items);
	}

	public static byte[]encodeConstructed(byte index,byte[] ...items) {
		// Index 3 gives 0xA3. An index above 0x1F would set bits outside the tag number.
		byte tag = (byte) (0xa0 | index);
		
		return encodeItems(tag,items);
	}
	
	public static byte[] encodePrintableString(String string) {
		// getBytes uses the platform default charset.
		return encodeItems((byte) 0x13,string.getBytes());
	}

	public static byte[] encodeUTCTime(Date date) {
		
		// A new formatter is made per call because SimpleDateFormat is not thread-safe. The output
		// has a two-digit year and an offset such as +0000 taken from the default time zone.
		DateFormat df = new SimpleDateFormat("yyMMddHHmmssZ");
		byte[]  stamp =  df.format(date).getBytes();
		
		return encodeItems((byte) 0x17,stamp);
	}
	
	public static byte[] encodeBitstring(byte[] ... items) {
		byte[] ba,szbytes,encbytes;
		int len = 0;
		for (int i=0;i<items.length;++i) {
			ba = items[i];
			if ( ba == null ) return null;
			len += ba.length;			
		}
		
		// The unused-bits byte is always 0, so contents are treated as whole bytes.
		++len; //for the unused-bits byte
		
		szbytes = getSzBytes(len);
		
		encbytes = new byte[1 + szbytes.length + len];
		
		int encoffset = 0;
		System.arraycopy(new byte[] { 3 },0,encbytes,encoffset,1);
		++encoffset;
		System.arraycopy(szbytes,0,encbytes,encoffset,szbytes.length);
		encoffset += szbytes.length;
		
		// unused-bits byte
		System.arraycopy(new byte[] {0},0,encbytes,encoffset,1);
		++encoffset;
		
		for (int i=0;i<items.length;++i) {
			ba = items[i];
			System.arraycopy(ba,0,encbytes,encoffset,ba.length);
			encoffset += ba.length;
		}
		
		return encbytes;
	}

	/**
	 * Items are concatenated in order under one tag and length. Any null item makes the whole
	 * result null. No items gives the tag followed by 00.
	 */
	private static byte[] encodeItems(byte tag,byte[] ...items) {
		byte[] ba,szbytes,encbytes;
		int len = 0;
		for (int i=0;i<items.length;++i) {
			ba = items[i];
			if ( ba == null ) return null;
			len += ba.length;			
		}
		szbytes = getSzBytes(len);		
		encbytes = new byte[1 + szbytes.length + len];
		int encoffset = 0;
		System.arraycopy(new byte[] { tag },0,encbytes,encoffset,1);
		++encoffset;
		System.arraycopy(szbytes,0,encbytes,encoffset,szbytes.length);
		encoffset += szbytes.length;
		for (int i=0;i<items.length;++i) {
			ba = items[i];
			System.arraycopy(ba,0,encbytes,encoffset,ba.length);
			encoffset += ba.length;
		}
		
		return encbytes;
	}

	/**
	 * Short form up to 0x7F is one byte, e.g. 100 gives 0x64. Up to 0xFF it is 0x81 then the byte,
	 * e.g. 200 gives 0x81 0xC8. Larger lengths use 0x80 ORed with the byte count, followed by
	 * those bytes.
	 */
	private static byte[] getSzBytes(int i) {
		byte[] szbytes;
		
		if ( i <= 0x7f ) szbytes = new byte[] { (byte) i };
		else if ( i <= 0xff ) szbytes = new byte[] { (byte) (0x80 | 0x01), (byte) i };
		else {
			byte[] lbytes = SizeUtil.bigIntToRawBytes(BigInteger.valueOf(i));
			szbytes = new byte[lbytes.length + 1];
			System.arraycopy(new byte[] { (byte) ((byte) 0x80 | (byte)lbytes.length) }, 0, szbytes, 0, 1);
			System.arraycopy(lbytes, 0, szbytes, 1, lbytes.length);
		}
		
		return szbytes;
	}
}
