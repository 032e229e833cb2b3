/*
 * Stands in for the IAIK PKCS#11 wrapper's Slot (called members only), through
 * ru.rutoken:pkcs11jna.
 */
package iaik.pkcs.pkcs11;

import com.sun.jna.NativeLong;

import ru.rutoken.pkcs11jna.CK_SLOT_INFO;

/**
 * A slot of a PKCS#11 library.
 */
public class Slot {

    final Module module;
    final NativeLong slotId;

    Slot(Module module, NativeLong slotId) {
        this.module = module;
        this.slotId = slotId;
    }

    public SlotInfo getSlotInfo() throws TokenException {
        CK_SLOT_INFO info = new CK_SLOT_INFO();
        Module.check("C_GetSlotInfo", module.pkcs11.C_GetSlotInfo(slotId, info).longValue());
        return new SlotInfo(info);
    }

    /**
     * @return the token in this slot
     */
    public Token getToken() {
        return new Token(this);
    }
}
