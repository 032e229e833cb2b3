package PellaRo.util.TBTT.object;

import PellaRo.util.VimassCommon;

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
		
		if(checkData != null && checkData.equals(taoCheckData())) {
			return true;
		}
		return false;
	}

	private String taoCheckData() {
		
		return VimassCommon.bamMD5("582058048fdjjvkahkjksjgksr" + hoTen + cmnd + ngayCap 
				+ viVimass + user);
	}
	
	
	
}
