/*
 * Parses a card string into uID, serialTBTT and soTien, and serializes the result with Gson
 * without HTML escaping. parseData01 keeps the first 14 characters raw as uID. It hex-decodes the
 * rest to ASCII, takes 7 characters as the serial and then 13 as the amount.
 */
package PellaRo.util.TBTT.object;

import PellaRo.util.VimassCommon;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class ObjectVimassTBTT {

	public String uID;
	public String serialTBTT;
	public String vID;
	public int soTien;
	
	@Override
	public String toString() {
		
		Gson gson = new GsonBuilder().disableHtmlEscaping().create();
		
		return gson.toJson(this);
	}
	
	public void parseData01(String textChuan) {
		System.out.println("parse =>:" + textChuan);
		System.out.println("parse =>:" + VimassCommon.hexToAscii(textChuan) + "*#");
		
		parseUID(textChuan);
		// substring(14) runs unconditionally, so input shorter than 14 characters throws even
		// though parseUID guards its own length.
		textChuan = textChuan.substring(14); // lấy sau uid
		
		// Only the part after the uID is decoded; the uID stays in its hex form.
		textChuan = VimassCommon.hexToAscii(textChuan);
		
		System.out.println("textChuan sau uid =>:" + textChuan);
		
		parseSerialTBTT(textChuan);
		// Example: for decoded text of 20 characters, 0–6 are the serial and 7–19 the amount.
		textChuan = textChuan.substring(7); // lấy sau serial
		
		parseSoTien(textChuan);
		
	}
	
	public void parseUID(String input) {
		
		if(input != null && input.length() >= 14) {
			uID = input.substring(0, 14);
		}
	}
	
	public void parseSerialTBTT(String input) {
		if(input != null && input.length() >= 7) {
			serialTBTT = input.substring(0, 7);
		}
	}
	
	public void parseSoTien(String input) {
		// Shorter input leaves soTien at its previous value; the parseInt call throws if the
		// filtered text is empty or too large for an int.
		if(input != null && input.length() >= 13) {
			String textTien = input.substring(0, 13);
			soTien = Integer.parseInt(VimassCommon.getNumber(textTien));
		}
	}
	
	
	
	
}
