package PellaRo.util.NamA.object;

import com.google.gson.Gson;

/**
 * A transaction's proof: an OTP (level 1) or the token's RSA signature of textMd5 (levels 2, 3).
 */
public class ObjectSignVimass {

	public double amount;
	public int level;
	public String otp;
	public String serial;
	public String signData;
	public String textMd5;

	@Override
	public String toString() {

		return new Gson().toJson(this);
	}
}
