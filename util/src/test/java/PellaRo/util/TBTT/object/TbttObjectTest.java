/*
 * Tests three util objects by their results: parsing a card record, checking a link request's
 * checkData against VimassData.LINK_KEY, and building a message result from an error code.
 */
package PellaRo.util.TBTT.object;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import PellaRo.util.VimassData;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;

class TbttObjectTest {

	@Test
	void parseData01ReadsUidSerialAndAmount() {
		// Fourteen hex digits of UID come first, then the hex of an ASCII text from which the
		// serial "TB00001" and the amount 150000 are expected to be read.
		String record = "04A1B2C3D4E5F6"
				+ HexFormat.of().formatHex("TB00001000000015000012".getBytes(StandardCharsets.US_ASCII));
		ObjectVimassTBTT card = new ObjectVimassTBTT();

		card.parseData01(record);

		assertEquals("04A1B2C3D4E5F6", card.uID);
		assertEquals("TB00001", card.serialTBTT);
		assertEquals(150000, card.soTien);
	}

	@Test
	void checkAcceptsOnlyTheCheckDataOfTheFields() throws Exception {
		ObjectInputLinkVId link = new ObjectInputLinkVId();
		link.hoTen = "Nguyen Van A";
		link.cmnd = "012345678";
		link.ngayCap = "01/02/2020";
		link.viVimass = "0912345678";
		link.user = "user1";
		// checkData is the lower-case hex MD5 of the default LINK_KEY followed by hoTen, cmnd,
		// ngayCap, viVimass and user, joined with no separators.
		link.checkData = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(
				"582058048fdjjvkahkjksjgksrNguyen Van A01234567801/02/20200912345678user1"
						.getBytes(StandardCharsets.UTF_8)));

		assertTrue(link.check());
		// One changed digit in cmnd gives a different MD5, so check must fail.
		link.cmnd = "012345679";
		assertFalse(link.check());

		// an install with a key of its own refuses checkData made with the built-in one
		link.cmnd = "012345678";
		String key = VimassData.LINK_KEY;
		VimassData.LINK_KEY = "this install's own key";
		assertFalse(link.check());
		VimassData.LINK_KEY = key;
	}

	@Test
	void getObjectMessageResultCarriesCodeAndMessage() {
		ObjectMessageResult result = ErrorCode.getObjectMessageResult(ErrorCode.FALSE, ErrorCode.MES_FALSE);

		assertEquals(ErrorCode.FALSE, result.msgCode);
		assertEquals(ErrorCode.MES_FALSE, result.msgContent);
		assertEquals(ErrorCode.MES_FALSE, result.msgContent_en);
		assertEquals("", result.result);
	}
}
