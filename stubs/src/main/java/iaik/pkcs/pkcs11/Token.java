/*
 * Stands in for the IAIK PKCS#11 wrapper's Token (called members only), through
 * ru.rutoken:pkcs11jna.
 */
package iaik.pkcs.pkcs11;

import com.sun.jna.NativeLong;
import com.sun.jna.ptr.NativeLongByReference;

import ru.rutoken.pkcs11jna.CK_TOKEN_INFO;

/**
 * The token in a slot.
 */
public class Token {

    private static final long CKF_RW_SESSION = 0x2;
    private static final long CKF_SERIAL_SESSION = 0x4;

    private final Slot slot;

    Token(Slot slot) {
        this.slot = slot;
    }

    public TokenInfo getTokenInfo() throws TokenException {
        CK_TOKEN_INFO info = new CK_TOKEN_INFO();
        Module.check("C_GetTokenInfo", slot.module.pkcs11.C_GetTokenInfo(slot.slotId, info).longValue());
        return new TokenInfo(info);
    }

    /**
     * C_OpenSession.
     *
     * @param application and notify: only null (no callbacks) is taken
     */
    public Session openSession(boolean serialSession, boolean rwSession, Object application, Object notify)
            throws TokenException {
        long flags = (serialSession ? CKF_SERIAL_SESSION : 0) | (rwSession ? CKF_RW_SESSION : 0);
        NativeLongByReference handle = new NativeLongByReference();
        Module.check("C_OpenSession",
                slot.module.pkcs11.C_OpenSession(slot.slotId, new NativeLong(flags), null, null, handle).longValue());
        Session session = new Session(slot.module, handle.getValue());
        slot.module.opened(session);
        return session;
    }
}
