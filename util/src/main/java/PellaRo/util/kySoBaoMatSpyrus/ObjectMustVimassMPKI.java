/*
 * Result holder with a numeric code and message; setCodeThanhCong fixes code 1 and
 * setCodeKhongCoThietBi fixes code 2, each with its message.
 */
package PellaRo.util.kySoBaoMatSpyrus;

import PellaRo.util.VimassData;

public class ObjectMustVimassMPKI {

	public int msgCode;

	public String msgContent;

	@Override
	public String toString() {

		return VimassData.toStringFromObject(this);

	}

	public void setCodeThanhCong() {
		msgCode = 1;
		msgContent = "Thành công";
	}

	public void setCodeKhongCoThietBi() {
		msgCode = 2;
		msgContent = "Không có thiết bị";
	}
}
