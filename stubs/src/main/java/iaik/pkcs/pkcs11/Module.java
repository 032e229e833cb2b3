/*
 * Stands in for the IAIK PKCS#11 wrapper's Module (called members only): loads the PKCS#11
 * library named by its path and calls it through ru.rutoken:pkcs11jna (JNA).
 */
package iaik.pkcs.pkcs11;

import java.util.ArrayList;
import java.util.List;

import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.ptr.NativeLongByReference;

import ru.rutoken.pkcs11jna.CK_C_INITIALIZE_ARGS;
import ru.rutoken.pkcs11jna.Pkcs11;

/**
 * A PKCS#11 library. The library is initialised once a process: where another user in this
 * process (the JDK's SunPKCS11 provider) has already initialised it, this Module shares it and
 * its finalize closes only the sessions it opened.
 */
public class Module {

    static final long CKR_OK = 0x000;
    static final long CKR_USER_ALREADY_LOGGED_IN = 0x100;
    private static final long CKR_CRYPTOKI_ALREADY_INITIALIZED = 0x191;
    private static final long CKF_OS_LOCKING_OK = 0x2;

    final Pkcs11 pkcs11;
    private boolean ownsInitialization;
    private final List<Session> sessions = new ArrayList<>();

    private Module(Pkcs11 pkcs11) {
        this.pkcs11 = pkcs11;
    }

    /**
     * @param pkcs11ModulePath the PKCS#11 library's file
     */
    public static Module getInstance(String pkcs11ModulePath) {
        return new Module(Native.load(pkcs11ModulePath, Pkcs11.class));
    }

    /**
     * C_Initialize, with the operating system's locking.
     *
     * @param initArgs only null (the defaults) is taken
     */
    public void initialize(Object initArgs) throws TokenException {
        CK_C_INITIALIZE_ARGS args = new CK_C_INITIALIZE_ARGS();
        args.flags = new NativeLong(CKF_OS_LOCKING_OK);
        long rv = pkcs11.C_Initialize(args).longValue();
        if (rv != CKR_CRYPTOKI_ALREADY_INITIALIZED) {
            check("C_Initialize", rv);
            ownsInitialization = true;
        }
    }

    /**
     * @param tokenPresent true for the slots holding a token only
     */
    public Slot[] getSlotList(boolean tokenPresent) throws TokenException {
        byte present = (byte) (tokenPresent ? 1 : 0);
        NativeLongByReference count = new NativeLongByReference();
        check("C_GetSlotList", pkcs11.C_GetSlotList(present, null, count).longValue());
        NativeLong[] ids = new NativeLong[count.getValue().intValue()];
        if (ids.length > 0) {
            check("C_GetSlotList", pkcs11.C_GetSlotList(present, ids, count).longValue());
        }
        Slot[] slots = new Slot[count.getValue().intValue()];
        for (int i = 0; i < slots.length; i++) {
            slots[i] = new Slot(this, ids[i]);
        }
        return slots;
    }

    /**
     * C_Finalize where this Module initialised the library, else closes the sessions it opened.
     *
     * @param args only null is taken
     */
    public void finalize(Object args) throws TokenException {
        if (ownsInitialization) {
            ownsInitialization = false;
            sessions.clear();
            check("C_Finalize", pkcs11.C_Finalize(null).longValue());
            return;
        }
        for (Session session : sessions) {
            check("C_CloseSession", pkcs11.C_CloseSession(session.handle).longValue());
        }
        sessions.clear();
    }

    void opened(Session session) {
        sessions.add(session);
    }

    static void check(String function, long rv) throws TokenException {
        if (rv != CKR_OK) {
            throw new TokenException(function + " failed: CKR 0x" + Long.toHexString(rv));
        }
    }
}
