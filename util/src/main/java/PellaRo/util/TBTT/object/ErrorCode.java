/*
 * Holds integer result codes, each paired with a Vietnamese message constant, and a factory that
 * wraps a code and message into an ObjectMessageResult.
 */
package PellaRo.util.TBTT.object;

public class ErrorCode {

	public final static int NULL = -2;
	public final static String MES_NULL = "Dữ liệu trống";
	
	public final static int EXCEPTION = -1;
	public final static String MES_EXCEPTION = "Vui lòng kiểm tra lại các trường dữ liệu !";
	
	public final static int FALSE = 0;
	public final static String MES_FALSE = "Giao dịch không thành công!";
	public final static String MES_FALSE_EN = "Transaction failed!";
	
	public final static int SUCCESS = 1;
	public final static String MES_SUCCESS = "Thành công !";
	
	public final static int PARAM_SATELESS = 2;
	public final static String MES_PARAM_SATELESS = "Thiếu tham số";
	
	public final static int IN_PROCESS = 3;
	public final static String MES_IN_PROCESS = "Thiết bị đang thực hiện nhiệm vụ khác";
	
	/**
	 * The single message is copied into both msgContent and msgContent_en, so a caller passing
	 * MES_FALSE gets the Vietnamese text in the English field too, and result always starts as an
	 * empty string.
	 */
	public static ObjectMessageResult getObjectMessageResult(int code, String mess) {
		
		ObjectMessageResult obj = new ObjectMessageResult();
		
		obj.msgCode = code;
		obj.msgContent = mess;
		obj.msgContent_en = mess;
		obj.result = "";
		
		return obj;
	}
}
