package com.brivira.cfm2;

import com.brivira.utils.MessageUtil;

/**
 * CFM2Exception provides the error code and error message for any failure
 * received from HSM. API's throw this exception in case of any failure.
 */
public class CFM2Exception extends Exception {

    private static final long serialVersionUID = 1L;
    private int status;
    private String call;
    private String message;
    
    @Override
    public String getMessage() {
    	
    	// A message given at construction takes precedence over any status lookup. The String
    	// constructor leaves status at 0, so getStatus() reports 0 for such exceptions.
    	if(message != null ) return message;
    	
    	// The SDK codes listed here get fixed texts. Any other status falls to default, which
    	// reports the failed call, the status in hex and the text from Util.getCfmErrorText.
    	switch (getStatus()) {
    	
			// SDK ERRORS
			case 0x60000085:
				return MessageUtil.getError("EC_UNSUPPORTED_CURVE");
			case 0x60000081:
				return MessageUtil.getError("CREDENTIALS_NOT_FOUND");
			case 0x60000082:
				return MessageUtil.getError("RET_USER_ALREADY_LOGGED_IN");
			case 0x60000083:
				return MessageUtil.getError("INVALID_USER_CREDENTIALS");
			case 0x60000080:
				return MessageUtil.getError("HARDWARE_CALL_FAILED", call, Integer.toHexString(0x30000080), Util.getCfmErrorText(0x30000080)+"Make sure to pass proper login credentials");
			case 0x3000008A:
				return MessageUtil.getError("KEY_CREATE_MIN_SERVER_FAILED");
			case 0x3000008B:
				return MessageUtil.getError("KEYCREATE_MIN_SERVER_CLEANUP_FAILED");
					
			default:
				// The no-argument constructor reaches this branch with status -1 and a null call;
				// Integer.toHexString(-1) renders it as "ffffffff".
				return MessageUtil.getError("HARDWARE_CALL_FAILED", call, Integer.toHexString(status), Util.getCfmErrorText(status));
		}
    	
    }	
    /**
     * Returns boolean indicating whether exception t or any cause of exception
     * t indicates that HSM client is disconnected.
     * 
     * @param t cause
     * @return boolean depicting if exception t indicates that HSM client is
     * disconnected.
     */
    public static boolean isClientDisconnectError(Throwable t) {
        if (null == t) return  false;
        if (t instanceof CFM2Exception)
            return ((CFM2Exception) t).isClientDisconnectedError();

        // Only the first CFM2Exception found in the cause chain is consulted, and one nested
        // beneath it does not change the result. A chain with no CFM2Exception gives false.
        Throwable rcause = t.getCause();
        while (rcause != null && !(rcause instanceof CFM2Exception)) {
            rcause = rcause.getCause();
        }

        if (rcause != null) {
            return ((CFM2Exception) rcause).isClientDisconnectedError();
        }
        
        return false;
    }

    /**
     * Returns boolean indicating whether exception t or any cause of exception
     * t indicates an authentication failure.
     * 
     * @param t cause
     * @return boolean depicting if exception t indicates an authentication failure.
     */
    public static boolean isAuthenticationFailure(Throwable t) {

    	if (null == t) return  false;
    	
       if ( t instanceof CFM2Exception)
            return ((CFM2Exception) t).isAuthenticationFailure();
        
        // Same walk as isClientDisconnectError: the first CFM2Exception in the chain decides.
        Throwable rcause = t.getCause();
        while (rcause != null && !(rcause instanceof CFM2Exception)) {
            rcause = rcause.getCause();
        }

        if (rcause != null) {
            return ((CFM2Exception) rcause).isAuthenticationFailure();
        }

        return false;
    }

    @Deprecated
    public CFM2Exception() {
        setStatus(-1);
    }

    @Deprecated
    public CFM2Exception(int status, String call) {
        setStatus(status);
        setCall(call);
    }

    @Deprecated
    public CFM2Exception(String message) {
    	
    	this.message = message;
    }
    
    /**
     * Sets HSM method which got failure.
     * 
     * @param call HSM method which got failure.
     */
    private void setCall(String call) {
        this.call = call;
    }

    /**
     * Returns error code received from HSM.
     * 
     * @return error code received from HSM.
     */
    public int getStatus() {
        return status;
    }

    /**
     * Sets error code from HSM.
     * 
     * @param status error code by HSM.
     */
    private void setStatus(int status) {
        this.status = status;
    }

    /**
     * The codes 0x60000080 to 0x60000083 also have their own texts in getMessage. A status listed
     * here but not there still gets the generic hardware-call text.
     */
    private boolean isAuthenticationFailure() {

        switch (getStatus()) {
            case 0x4000022B:
            case 0x40000049:
            case 0x60000080:
            case 0x60000081:
            case 0x60000082:
            case 0x60000083:
            case 157:
            case 163:
            case 189:
            case 206:
                return true;

            default:
                return false;
        }

    }

    private boolean isClientDisconnectedError() {
        switch (getStatus()) {
            case 0x40000040:
            case 0x40000041:
            case 0x40000042:
            case 0x40000043:
            case 0x40000044:
            case 0x40000046:
                return true;

            default:
                return false;
        }
    }
}
