/*
 * Stands in for the IAIK PKCS#11 wrapper's TokenException: a PKCS#11 function that failed.
 */
package iaik.pkcs.pkcs11;

public class TokenException extends Exception {

    public TokenException(String message) {
        super(message);
    }
}
