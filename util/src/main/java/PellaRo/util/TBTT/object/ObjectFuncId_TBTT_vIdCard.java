/*
 * Lists integer function identifiers as constants; values 1 to 33 run without gaps, while
 * FUNC_GET_INFOR_CHECK_DEVICE_ALL and FUNC_SHOW_DIALOG sit outside that range. A new id must not
 * reuse an existing value, because nothing in the class detects duplicates.
 */
package PellaRo.util.TBTT.object;

public class ObjectFuncId_TBTT_vIdCard {

	/**
	 * The only negative id, placed below the contiguous 1–33 block.
	 */
	public final static int FUNC_GET_INFOR_CHECK_DEVICE_ALL = -1;

	public final static int FUNC_GET_INFOR_CHECK_DEVICE = 1;
	public final static int FUNC_GET_INFOR_GET_ALL_KEY_NAME = 2;
	public final static int FUNC_GET_INFOR_GET_CER_OF_KEY = 3;
	public final static int FUNC_CHANGE_PASS = 4;

	public final static int FUNC_IMPORT_KEY = 5;

	public final static int FUNC_BAM_SHA_256 = 6;
	public final static int FUNC_SIGN_DATA = 7;
	public final static int FUNC_VERIFY_DATA = 8;
	public final static int FUNC_ENCRYPT = 9;
	public final static int FUNC_DECRYPT = 10;
	public final static int FUNC_SIGN_DATA_AND_GET_INFOR = 11;

	public final static int FUNC_LOGIN = 12;
	public final static int FUNC_LOGOUT = 13;

	public final static int FUNC_GET_INFOR_AND_SERIAL = 14;

	public final static int FUNC_REMOVE_CER = 15;

	public final static int FUNC_CHECK_CONNECT_DEVICE = 16;

	/**
	 * From here to 33 every id carries the TBTT prefix.
	 */
	public final static int FUNC_TBTT_CHECK_CONNECT_DEVICE = 17;
	public final static int FUNC_TBTT_LINK_DEVICE = 18;
	public final static int FUNC_TBTT_CONG_TIEN = 19;
	public final static int FUNC_TBTT_TRU_TIEN = 20;

	public final static int FUNC_TBTT_KT_TIEN_THE = 21;
	public final static int FUNC_TBTT_KT_UID = 22;
	public final static int FUNC_TBTT_KT_VID = 23;
	public final static int FUNC_TBTT_G_VID = 24;
	public final static int FUNC_TBTT_CHECK_ALL = 25;
	public final static int FUNC_TBTT_TRA_THE = 26;
	public final static int FUNC_TBTT_TEST = 27;
	public final static int FUNC_TBTT_NAP_VID = 28;
	public final static int FUNC_TBTT_CHO_MUON_THE = 29;
	public final static int FUNC_TBTT_GHI_CO_THE = 30;
	public final static int FUNC_TBTT_GHI_NO_THE = 31;
	public final static int FUNC_TBTT_CAP_NHAT_KET_QUA_MUON_THE = 32;
	public final static int FUNC_TBTT_CAP_NHAT_KET_QUA_TRU_TIEN = 33;

	/**
	 * 10000 leaves a wide gap above 33, so later sequential ids will not collide with this one.
	 */
	public final static int FUNC_SHOW_DIALOG = 10000;
}
