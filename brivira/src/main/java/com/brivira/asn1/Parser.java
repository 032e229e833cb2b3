/*
 * Reads tag-length-value bytes from a ByteBuffer into a tree of Tag objects. parse reads one tag
 * byte and dispatches on its class and number to a type-specific reader. Each reader calls
 * parseSize, which consumes the length and checks that enough bytes remain. Sequences and
 * context-specific tag 1 recurse through parseSequenceType, which calls parse with an end position
 * until it returns null. The buffer's position is the shared state that every step advances. Octet
 * and bit strings first try reading their contents as a nested sequence, and on failure rewind and
 * keep the raw bytes.
 */
package com.brivira.asn1;

import java.math.BigInteger;
import java.nio.ByteBuffer;

/**
 * 
 * Parser class to perform asn1 parsing. It only follows asn1's TLV
 * structure (tag-length-value) and does not check the contents of each value.
 *
 */
@Deprecated
public class Parser extends ASN1 {
	
	/**
	 * When true, integer contents are read as two's complement, otherwise as an unsigned
	 * magnitude, so a single 0xFF byte gives -1 or 255.
	 */
	private boolean signedInts;
	
	public Parser() {
		signedInts = false;
	}
	
	public Parser(boolean signed) {
		signedInts = signed;
	}

	/**
	 * Reads one complete tag from the current position and leaves the position just after it;
	 * maxPosition is an absolute buffer index, not a length.
	 */
	public Tag parse(ByteBuffer b, int maxPosition) throws BriviraParserException {
		// A null result ends the child loop in parseSequenceType, either at or past the enclosing
		// length limit or at the end of the buffer.
		if (!b.hasRemaining() || b.position() >= maxPosition) {
			if (b.hasRemaining()) {
				logger.trace("Reached position {}", b.position());
			} else {
				logger.trace("Buffer is done");
			}
			
			return null;
		}
		
		final byte tag = b.get();
		// The arithmetic shift keeps the sign, so tags 0x00-0x3F give 0, 0x40-0x7F give 1,
		// 0x80-0xBF give -2 and 0xC0-0xFF give -1; for example 0xA1 (-95) >> 6 is -2.
		final byte tagClass = (byte) (tag >> 6);
		logger.trace("tag {} tag class {}", tag, tagClass);
		switch (tagClass) {
		case -2:
			// context-specific class
			final byte tagNumber = (byte) (tag & 0x1f);
			// The constructed bit is not looked at, so both 0x81 and 0xA1 reach tag number 1.
			switch (tagNumber) {
			case 1:
				return parseBriviraContext1(b);
			default:
				throw new BriviraParserException("BUG: Unsupported context specific tag type " + tagNumber);
			}
		case 0:
			// universal class
			switch (tag) {
			case 2:
				logger.trace("Parsing Integer - Remaining {}", b.remaining());
				return parseInteger(b);
			case 3:
				logger.trace("Parsing Bitstring - Remaining {}", b.remaining());
				return parseBitString(b);
			case 4:
				logger.trace("Parsing OctetBitstring - Remaining {}", b.remaining());
				return parseOctetString(b);
			case 5:
				logger.trace("Parsing NULL - Remaining {}", b.remaining());
				return parseNull(b);
			case 6:
				logger.trace("Parsing ObjectId - Remaining {}", b.remaining());
				return parseObjectId(b);
			case 48:
				logger.trace("Parsing Sequence - Remaining {}", b.remaining());
				return parseSequence(b);
			default:
				logger.trace("Parsing UnknownTag - Remaining {}", b.remaining());
				throw new BriviraParserException("BUG: Unsupported universal tag type " + tag);
			}
		default:
			throw new BriviraParserException("BUG: Unsupported tagClass " + tagClass);
		}
	}

	private int parseSize(ByteBuffer b) throws BriviraParserException {
		int size = 0;

		byte s = b.get();
		// Long form: the low seven bits count the following length bytes, which are read as
		// big-endian unsigned; 0x82 0x01 0x00 gives 256, and 0x80 is rejected because it has zero
		// length bytes.
		if ((s & 0x80) > 0) {
			final int numbytes = s & 0x7f;
			if (numbytes <= 0 || b.remaining() < numbytes) {
				throw new BriviraParserException("Parsed a required size of " + numbytes + " for holding size but buffer only has " + b.remaining() + " bytes remaining");
			}
			logger.trace("Need {} bytes for size", numbytes);
			byte[] szbytes = new byte[numbytes];
			b.get(szbytes);
			BigInteger bi = new BigInteger(1, szbytes);
			try {
				size = bi.intValueExact();
				logger.trace("Got a size of {} remaining {}", size, b.remaining());
			} catch (ArithmeticException a) {
				throw new BriviraParserException(a);
			}
		} else {
			size = s;
		}
		
		// After this check, callers can read size bytes without running out of buffer.
		if (size < 0 || b.remaining() < size) {
			throw new BriviraParserException("Parsed a required size of " + size + " for holding data but buffer only has " + b.remaining() + " bytes remaining");
		}

		return size;
	}

	private Tag parseBriviraContext1(ByteBuffer b) throws BriviraParserException {
		// The contents are read as a list of child tags bounded by the parsed length.
		final int size = parseSize(b);
		return parseSequenceType(b, size, new BriviraContext1Tag());
		
	}
	
	private Tag parseOctetString(ByteBuffer b) throws BriviraParserException {
		// The saved length position lets the fallback re-read the length after a failed nested
		// parse has moved the position.
		int lengthStart = b.position();
		final int size = parseSize(b);
		int contentsStart = b.position();
		// The first content byte, if any, is peeked to decide whether to try parsing a nested sequence.
		if (size > 0 && b.get() == 48) {
			b.position(contentsStart);
			try {
				return parseSequenceType(b, size, new OctetStringTag());
			} catch (BriviraParserException e) {
				logger.catching(e);
				logger.info("Failed to parse as a sequence, will parse as a simple bitstring");				
			}
		}
		b.position(lengthStart);
		byte[] contents = new byte[parseSize(b)];
		b.get(contents);		
				
		return new OctetStringTag(contents);
	}

	private Tag parseNull(ByteBuffer b) {		
		// A NULL has no contents, just skip its length byte
		b.get();
		return new NullTag();
	}

	private Tag parseInteger(ByteBuffer b) throws BriviraParserException {
		int size = parseSize(b);
		if (size == 0) {
			throw new BriviraParserException("BUG: Zero sized integers not allowed");
		}
		logger.trace("Integer is {} bytes", size);
		byte[] intbytes = new byte[size];
		b.get(intbytes);
		
		if (!signedInts) {			
			return new IntegerTag(new BigInteger(1, intbytes));
		} 
		return new IntegerTag(new BigInteger(intbytes));
	}

	private Tag parseObjectId(ByteBuffer b) throws BriviraParserException {
		final int size = parseSize(b);

		byte[] id = new byte[size];
		b.get(id);

		return new ObjectidTag(id);
	}

	private Tag parseBitString(ByteBuffer b) throws BriviraParserException {

		int lengthStart = b.position();
		final int size = parseSize(b);
		// Skip the unused-bits byte
		b.get();
		int contentsStart = b.position();
		if (size > 1 && b.get() == 48) {
			b.position(contentsStart);
			try {
				// The size is reduced by one because the unused-bits byte has already been
				// consumed.
				return parseSequenceType(b, size - 1, new BitstringTag());
			} catch (BriviraParserException e) {
				logger.catching(e);
				logger.info("Failed to parse as a sequence, will parse as a simple bitstring");				
			}
		}
		// The fallback re-reads from the length, so the raw contents include the unused-bits byte:
		// 03 03 00 AB CD gives contents 00 AB CD.
		b.position(lengthStart);
		byte[] contents = new byte[parseSize(b)];
		b.get(contents);		
		logger.trace("Bitstring tag parsed as a simple type of {} bytes", contents.length);		
				
		return new BitstringTag(contents);
	}

	private Tag parseSequence(ByteBuffer b) throws BriviraParserException {

		final int size = parseSize(b);
		final int start = b.position();
		final int end = start + size;
		logger.trace("Starting sequence of size {} buffer has {} bytes", size, b.remaining());
		final Tag t = parseSequenceType(b, size, new SequenceTag());
		// Checks that the children used exactly the declared length, as parseSequenceType also does.
		if (b.position() != end) {
			throw new BriviraParserException(String.format("BUG: Expected struct to end at %d but it ended at %d", end, b.position()));
		}

		return t;
	}
	
	private Tag parseSequenceType(ByteBuffer b, int size, SequenceTag s) throws BriviraParserException {
		Tag t = null;
		final int start = b.position();
		int count = 0;
		logger.trace("Starting sequence type of size {} buffer has {} bytes", size, b.remaining());
		// The length is turned into the absolute limit start + size, so each nested call stops at
		// its own enclosing boundary.
		while ((t = parse(b, start + size)) != null) {
			s.addItem(t);
			++count;
			logger.trace("Parsed item #{}, remaining {}, position {}", count, b.remaining(), b.position());
		}
		// A child that ran past start + size is not a well-formed nested sequence; octet and bit
		// strings then fall back to their raw contents.
		if (b.position() != start + size) {
			throw new BriviraParserException(String.format("Expected struct to end at %d but it ended at %d", start + size, b.position()));
		}
		
		return s;
	}
}
