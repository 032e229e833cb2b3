/*
 * Drives VimassMPKIFunc and VimassSoftToken against a PKCS#11 token, moving through device
 * detection, level-one OTP transactions, soft OTPs, an imported RSA key that signs levels two and
 * three, and a PIN change. The tests share static settings in VimassData, PATH_LIB and TEMP1,
 * which some change and put back, so each later test sees the install bound to the token again.
 */
package PellaRo.util.kySoBaoMatSpyrus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import PellaRo.util.NamA.object.ObjectSignVimass;
import PellaRo.util.VimassCommon;
import PellaRo.util.VimassData;
import PellaRo.util.softToken.VimassSoftToken;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import com.google.gson.Gson;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The token jobs on the SoftHSM2 token that stubs/softhsm-setup.sh makes. In order: the
 * device check caches the token, and the PIN change comes last.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class VimassMPKIFuncTest {

    /** The user PIN that stubs/softhsm-setup.sh gives the token. */
    private static final String PIN = "123456";
    private static final String TEXT_MD5 = VimassCommon.bamMD5("transaction 1");

    @BeforeAll
    static void setAlias() {
        VimassMPKIFunc.ALIAS = "vimass";
    }

    /** The number of the token: the digits of its serial's last four characters. */
    private static String tokenNumber() {
        // Example: a serial ending in "0a12" gives the tail "0a12" and the number "012".
        String serial = VimassMPKIFunc.checkDevice();
        return VimassCommon.getNumber(serial.substring(serial.length() - 4));
    }

    @Test
    @Order(1)
    void checkDeviceGivesTheTokenSerialOrNothing() {
        String library = VimassData.PATH_LIB;
        // A library path that doesn't exist must give "" rather than an exception; the real path
        // is put back before the serial is read.
        VimassData.PATH_LIB = VimassData.ROOT_PATH + "Libs/none.so";
        assertEquals("", VimassMPKIFunc.checkDevice());
        VimassData.PATH_LIB = library;
        assertTrue(VimassMPKIFunc.checkDevice().matches("[0-9a-f]{16}"));
    }

    @Test
    @Order(2)
    void levelOneOtpPassesOnlyWhereTheInstallIsBoundToTheToken() {
        String bound = tokenNumber();
        // TEMP1 names a different token while the transaction is made and is put back before the
        // check, so the check must refuse it; modulo 10000 keeps the number to four digits at
        // most, as "12" becomes "13" and "9999" becomes "0".
        VimassData.TEMP1 = String.valueOf((Integer.parseInt(bound) + 1) % 10000);
        String trans = VimassMPKIFunc.createSignTrans(500000, TEXT_MD5, PIN);
        VimassData.TEMP1 = bound;
        assertFalse(VimassMPKIFunc.checkSignTrans(trans));

        // an amount of level 2 needs the token's signature, whatever level the transaction names
        ObjectSignVimass item = new Gson().fromJson(VimassCommon.getBase64(
                VimassMPKIFunc.createSignTrans(500000, TEXT_MD5, PIN)), ObjectSignVimass.class);
        // The transaction is the Base64 of an ObjectSignVimass's JSON, so only amount changes here
        // and the OTP made for 500000 stays as it was.
        item.amount = 5000000;
        assertFalse(VimassMPKIFunc.checkSignTrans(VimassCommon.setBase64(item.toString())));

        trans = VimassMPKIFunc.createSignTrans(500000, TEXT_MD5, PIN);
        assertTrue(VimassMPKIFunc.checkSignTrans(trans));
    }

    @Test
    @Order(3)
    void softOtpPassesOnceInThirtySeconds() {
        VimassData.TEMP1 = tokenNumber();
        String otp = VimassSoftToken.genSoftOTP(PIN);
        assertTrue(VimassSoftToken.checkSoftOTP(otp, false));
        assertFalse(VimassSoftToken.checkSoftOTP(otp, false));

        // no token number set: the secrets can't be derived, and no OTP comes from random ones
        VimassData.TEMP1 = "";
        assertThrows(IllegalStateException.class, () -> VimassSoftToken.checkSoftOTP(otp, false));
        assertThrows(IllegalStateException.class, () -> VimassSoftToken.genSoftOTP(PIN));
        VimassData.TEMP1 = tokenNumber();
    }

    @Test
    @Order(4)
    void importedKeySignsOnTheTokenForLevelsTwoAndThree(@TempDir Path dir) throws Exception {
        String p12 = dir.resolve("key.p12").toString();
        // keytool from the running JDK makes a fresh 2048-bit RSA pair in a PKCS#12 file in the
        // temp folder, and its exit code must be 0.
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-alias", "k", "-dname", "CN=Vimass Test",
                "-storetype", "PKCS12", "-keystore", p12, "-storepass", "p12pass").inheritIO().start();
        assertEquals(0, keytool.waitFor());

        VimassMPKIFunc.importKey(PIN, p12, "p12pass");
        // The public key text that getPOfFuPuK returns is written to Libs/pub.cer under ROOT_PATH,
        // in the platform charset, before any verification.
        Files.write(Paths.get(VimassData.ROOT_PATH, "Libs", "pub.cer"), VimassMPKIFunc.getPOfFuPuK(PIN).getBytes());

        String sign = VimassMPKIFunc.signRSA2048(PIN, TEXT_MD5);
        assertTrue(VimassMPKIFunc.verifyNoCA(TEXT_MD5, sign));
        // A signature must verify only for the MD5 it was made over.
        assertFalse(VimassMPKIFunc.verifyNoCA(VimassCommon.bamMD5("transaction 2"), sign));
        assertTrue(VimassMPKIFunc.checkSignTrans(VimassMPKIFunc.createSignTrans(5000000, TEXT_MD5, PIN)));
        assertTrue(VimassMPKIFunc.checkSignTrans(VimassMPKIFunc.createSignTrans(50000000, TEXT_MD5, PIN)));
    }

    @Test
    @Order(5)
    void changePassReplacesThePin() {
        String serial = VimassMPKIFunc.checkDevice();
        // Once the PIN has changed the old one is refused, and the last change restores the setup
        // PIN so the token stays usable for later runs; the serial must not change.
        assertTrue(VimassMPKIFunc.changePass(PIN, "654321"));
        assertFalse(VimassMPKIFunc.changePass(PIN, "111111"));
        assertTrue(VimassMPKIFunc.changePass("654321", PIN));
        assertEquals(serial, VimassMPKIFunc.checkDevice());
    }
}
