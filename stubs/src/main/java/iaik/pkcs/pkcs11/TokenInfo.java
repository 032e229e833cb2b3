/*
 * Stands in for the IAIK PKCS#11 wrapper's TokenInfo (called members only), over
 * ru.rutoken:pkcs11jna's CK_TOKEN_INFO.
 */
package iaik.pkcs.pkcs11;

import java.nio.charset.StandardCharsets;

import ru.rutoken.pkcs11jna.CK_TOKEN_INFO;

/**
 * What C_GetTokenInfo tells of a token.
 */
public class TokenInfo {

    private final CK_TOKEN_INFO info;

    TokenInfo(CK_TOKEN_INFO info) {
        this.info = info;
    }

    /**
     * @return the token's serial number, without the blanks that pad it
     */
    public String getSerialNumber() {
        return new String(info.serialNumber, StandardCharsets.US_ASCII).trim();
    }
}
