/*
 * Request object serialized to JSON with Gson, whose check() recomputes an MD5 digest over
 * LINK_KEY and five identity fields and compares it with the supplied checkData.
 */
package PellaRo.util.TBTT.object;

import PellaRo.util.VimassCommon;
import PellaRo.util.VimassData;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import com.google.gson.Gson;

public class ObjectInputLinkVId {

	public String vID;
	public String passCard;
	public String hoTen;
	public String cmnd;
	public String ngayCap;
	public String viVimass;
	public String user;
	public String checkData;
	
	public String tbttId;
	public String uID;
	public int trangThaiXuLy;
	
	public String maBenhNhan;
	public String maBenhVien;
	public int funcId;

	@Override
	public String toString() {
		
		return new Gson().toJson(this);
	}

	public boolean check() {
		
		// A null checkData yields false; MessageDigest.isEqual compares the UTF-8 bytes in time
		// independent of the first mismatch.
		if(checkData != null && MessageDigest.isEqual(checkData.getBytes(StandardCharsets.UTF_8),
				taoCheckData().getBytes(StandardCharsets.UTF_8))) {
			return true;
		}
		return false;
	}

	private String taoCheckData() {
		
		// Fields are joined without separators, and a null field contributes the text "null"; vID,
		// passCard, tbttId and the other fields are not covered.
		return VimassCommon.bamMD5(VimassData.LINK_KEY + hoTen + cmnd + ngayCap 
				+ viVimass + user);
	}
	
	
	
}
