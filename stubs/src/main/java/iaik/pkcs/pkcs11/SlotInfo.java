/*
 * Stands in for the IAIK PKCS#11 wrapper's SlotInfo (called members only), over
 * ru.rutoken:pkcs11jna's CK_SLOT_INFO.
 */
package iaik.pkcs.pkcs11;

import ru.rutoken.pkcs11jna.CK_SLOT_INFO;

/**
 * What C_GetSlotInfo tells of a slot.
 */
public class SlotInfo {

    private static final long CKF_TOKEN_PRESENT = 0x1;

    private final CK_SLOT_INFO info;

    SlotInfo(CK_SLOT_INFO info) {
        this.info = info;
    }

    public boolean isTokenPresent() {
        return (info.flags.longValue() & CKF_TOKEN_PRESENT) != 0;
    }
}
