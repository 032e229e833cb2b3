/*
 * Stands in for the IAIK PKCS#11 wrapper's Session (called members only), through
 * ru.rutoken:pkcs11jna.
 */
package iaik.pkcs.pkcs11;

import java.nio.charset.StandardCharsets;

import com.sun.jna.NativeLong;

import ru.rutoken.pkcs11jna.CK_SESSION_INFO;

/**
 * A session with a token.
 */
public class Session {

    private static final long CKU_SO = 0;
    private static final long CKU_USER = 1;

    private final Module module;
    final NativeLong handle;

    Session(Module module, NativeLong handle) {
        this.module = module;
        this.handle = handle;
    }

    public CK_SESSION_INFO getSessionInfo() throws TokenException {
        CK_SESSION_INFO info = new CK_SESSION_INFO();
        Module.check("C_GetSessionInfo", module.pkcs11.C_GetSessionInfo(handle, info).longValue());
        return info;
    }

    /**
     * C_SetPIN: the PIN of the user logged in, or the user's PIN where none is.
     */
    public void setPIN(char[] oldPin, char[] newPin) throws TokenException {
        byte[] oldBytes = bytes(oldPin);
        byte[] newBytes = bytes(newPin);
        Module.check("C_SetPIN", module.pkcs11.C_SetPIN(handle, oldBytes, new NativeLong(oldBytes.length),
                newBytes, new NativeLong(newBytes.length)).longValue());
    }

    /**
     * C_Login. The login state is the process's: where another user of the library in this
     * process has logged in already, it logs out and in again so that the PIN is checked.
     *
     * @param userType true for the normal user, false for the security officer
     */
    public void login(boolean userType, char[] pin) throws TokenException {
        NativeLong user = new NativeLong(userType ? CKU_USER : CKU_SO);
        byte[] pinBytes = bytes(pin);
        long rv = module.pkcs11.C_Login(handle, user, pinBytes, new NativeLong(pinBytes.length)).longValue();
        if (rv == Module.CKR_USER_ALREADY_LOGGED_IN) {
            logout();
            rv = module.pkcs11.C_Login(handle, user, pinBytes, new NativeLong(pinBytes.length)).longValue();
        }
        Module.check("C_Login", rv);
    }

    public void logout() throws TokenException {
        Module.check("C_Logout", module.pkcs11.C_Logout(handle).longValue());
    }

    private static byte[] bytes(char[] pin) {
        return new String(pin).getBytes(StandardCharsets.UTF_8);
    }
}
