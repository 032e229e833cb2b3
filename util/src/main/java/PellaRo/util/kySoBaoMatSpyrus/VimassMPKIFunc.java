/*
 * Signs and verifies transaction records, using an RSA key held on a PKCS#11 token, or a soft OTP
 * for small amounts. The token is reached in two ways. The IAIK wrapper loads the native module at
 * VimassData.PATH_LIB for device detection and PIN changes. getProvider builds one cached
 * SunPKCS11 provider whose keystore backs key import, signing and public key export.
 * createSignTrans packs the amount, the digest text and a proof into a Base64 record that
 * checkSignTrans unpacks and checks, using a local public key file for signatures.
 */
package PellaRo.util.kySoBaoMatSpyrus;

import PellaRo.util.NamA.object.ObjectSignVimass;
import PellaRo.util.VimassCommon;
import PellaRo.util.VimassData;
import PellaRo.util.VimassFileManager;
import PellaRo.util.softToken.VimassSoftToken;

import com.google.gson.Gson;

import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.SlotInfo;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.TokenInfo;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.Date;
import java.util.Enumeration;

import org.apache.commons.codec.binary.Base64;

import sun.security.pkcs11.SunPKCS11;

public class VimassMPKIFunc {
    /**
     * Entry name under which importKey stores the key and which signRSA2048 and getPOfFuPuK look
     * up, so all three must see the same value.
     */
    public static String ALIAS = "";
    /**
     * Cached token serial from checkDevice; once it holds more than five characters and isDevice
     * is true, later checkDevice calls return it without loading the module.
     */
    public static String tempP = "";
    /**
     * Set true as soon as at least one slot is listed, even when no token is present, so on its
     * own it does not mean a serial was read.
     */
    private static boolean isDevice = false;
    /**
     * Amounts strictly below this get a level 1 record carrying an OTP instead of a signature.
     */
    private static final int AMOUNT_LEVEL1 = 1000000;
    /**
     * Amounts from AMOUNT_LEVEL1 up to, but not including, this value get level 2; this value and
     * above get level 3.
     */
    private static final int AMOUNT_LEVEL2 = 10000000;
    /**
     * Chooses the native library that getProvider configures: 2, 3 and 4 pick alternate files and
     * any other value keeps the first config; it is read only when the provider is first built.
     */
    public static int V = 1;

    /**
     * Returns the serial of the token in the first slot, or an empty string when there is no slot,
     * no token or an error; the module is finalized on every path.
     */
    public static String checkDevice() {
        String kq = "";
        // Cache check; example: after a read of serial "ABC123" (six characters) with isDevice
        // true, the next call returns "ABC123" at once.
        if (isDevice && tempP != null && tempP.length() > 5) return tempP;
        isDevice = false;
        Module pkcs11Module = null;
        try {
            pkcs11Module = Module.getInstance(VimassData.PATH_LIB);
            pkcs11Module.initialize(null);

            // false lists every slot, including empty ones, which is why token presence is checked
            // below.
            Slot[] slots = pkcs11Module.getSlotList(false);

            if (slots.length > 0) {
                isDevice = true;
                SlotInfo slotInfo = slots[0].getSlotInfo();
                if (slotInfo.isTokenPresent()) {
                    Token token = slots[0].getToken();
                    TokenInfo tokenInfo = token.getTokenInfo();
                    kq = tokenInfo.getSerialNumber();
                    tempP = kq;
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        } finally {
            finalizeModule(pkcs11Module);
        }

        return kq;
    }

    /**
     * Opens the token keystore with the PKCS#11 PIN, since load logs in, and copies the first key
     * of a PKCS#12 file into it under ALIAS.
     */
    public static void importKey(String pkcs11Password, String p12ImportPath, String p12Password) throws Exception {
        Provider provider = getProvider();

        // addProvider returns -1 and changes nothing when this provider is already installed, so
        // repeated calls do not stack providers.
        Security.addProvider(provider);
        KeyStore keyStore = KeyStore.getInstance("PKCS11", provider);
        keyStore.load(null, pkcs11Password.toCharArray());

        importKey(keyStore, p12ImportPath, ALIAS, p12Password);

    }

    /**
     * Returns silently when the file is missing or holds no aliases; otherwise only the first
     * alias's key and certificate are used.
     */
    private static void importKey(KeyStore keyStore, String importPath, String alias, String p12Pin) throws Exception {
        File f = new File(importPath);
        if (!f.exists()) return;
        KeyStore tempKeystore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(f)) {
            tempKeystore.load(in, p12Pin.toCharArray());
        }

        Enumeration<String> tmpAliases = tempKeystore.aliases();
        if (tmpAliases == null || !tmpAliases.hasMoreElements()) return;

        String importAlias = tmpAliases.nextElement();
        PrivateKey privateKey = (PrivateKey) tempKeystore.getKey(importAlias, p12Pin.toCharArray());
        X509Certificate certificate = (X509Certificate) tempKeystore.getCertificate(importAlias);

        // Removes any older entry under the same name first, so the token ends up holding just the
        // imported key.
        if (keyStore.containsAlias(alias))
            keyStore.deleteEntry(alias);

        // The chain holds only the leaf certificate from the PKCS#12 file.
        keyStore.setKeyEntry(alias, privateKey, p12Pin.toCharArray(), new Certificate[]{certificate});
    }

    /**
     * Builds the record by amount tier and returns it Base64-encoded, or an empty string if
     * signing throws. Example: amount 500000 is below AMOUNT_LEVEL1, so it becomes level 1 with an
     * OTP from passMPKI. Amount 5000000 becomes level 2, signed with passMPKI as the token PIN and
     * tagged with the token serial.
     */
    public static String createSignTrans(double amount, String textMD5, String passMPKI) {
        ObjectSignVimass item = new ObjectSignVimass();
        item.amount = amount;
        item.textMd5 = textMD5;
        if (amount < AMOUNT_LEVEL1) {
            item.level = 1;
            item.signData = "";
            item.serial = "";
            // Level 1 leaves signData and serial empty, so checkSignTrans can only check the OTP.
            item.otp = VimassSoftToken.genSoftOTP(passMPKI);
        } else if (amount < AMOUNT_LEVEL2) {
            item.level = 2;
            try {
                item.signData = signRSA2048(passMPKI, textMD5);
                item.serial = checkDevice();
            } catch (Exception e) {
                return "";
            }
            item.otp = "";
        } else    //>10 trieu gioi han
        {
            // Level 3 is built exactly like level 2.
            item.level = 3;
            //todo:co che rieng voi cac giao dich > 10tr
            try {
                item.signData = signRSA2048(passMPKI, textMD5);
                item.serial = checkDevice();
            } catch (Exception e) {
                return "";
            }
            item.otp = "";
        }
        // checkSignTrans parses the decoded text with Gson, so item.toString() must yield JSON
        // that matches ObjectSignVimass.
        return VimassCommon.setBase64(item.toString());
    }

    /**
     * Decodes a record from createSignTrans and returns whether its proof checks out. Any
     * exception leaves the result false, including null input, bad Base64, bad JSON or a failed
     * key file read. The elapsed milliseconds are printed with the result.
     */
    public static boolean checkSignTrans(String input) {
        boolean kq = false;
        long timeChay = new Date().getTime();
        try {
            String decode = VimassCommon.getBase64(input);

            ObjectSignVimass item = new Gson().fromJson(decode, ObjectSignVimass.class);
            // The OTP path needs both level 1 and an amount below AMOUNT_LEVEL1; a level 1 record
            // claiming 2000000 falls to the last branch and needs a valid signature.
            if (item.level == 1 && item.amount < AMOUNT_LEVEL1) {//kiem tra otp
                System.out.println("checkSignTrans:1");
                kq = VimassSoftToken.checkSoftOTP(item.otp, true);
            } else if (item.level == 2) {
                System.out.println("checkSignTrans:2");
                kq = verifyNoCA(item.textMd5, item.signData);
            } else {
                System.out.println("checkSignTrans:3");
                kq = verifyNoCA(item.textMd5, item.signData);
                //todo:co che rieng voi cac giao dich > 10tr
            }
        } catch (Exception e) {
        }
        System.out.println("checkSignTrans:" + (new Date().getTime() - timeChay) + "  result:" + kq);
        return kq;
    }

    /**
     * Changes the user PIN of the token in the first slot and returns true only when setPIN and a
     * login with the new PIN both succeed.
     */
    public static boolean changePass(String oldPass, String newPass) {
        boolean kq = false;
        Module pkcs11Module = null;
        try {
            pkcs11Module = Module.getInstance(VimassData.PATH_LIB);
            pkcs11Module.initialize(null);


            Slot[] slots = pkcs11Module.getSlotList(false);
            if (slots.length > 0) {
                SlotInfo slotInfo = slots[0].getSlotInfo();
                if (slotInfo.isTokenPresent()) {
                    Token token = slots[0].getToken();
                    token.getTokenInfo();

                    // The second argument asks for a read-write session, which a PIN change needs.
                    Session session = token.openSession(true, true, null, null);
                    session.getSessionInfo();

                    session.setPIN(oldPass.toCharArray(), newPass.toCharArray());

                    // Logging in with the new PIN confirms the change took effect before success
                    // is reported.
                    session.login(true, newPass.toCharArray());
                    session.logout();
                    kq = true;
                }
            }
        } catch (TokenException ex) {
            // Token errors, such as a wrong old PIN, go to the app log and the method returns
            // false.
            VimassData.showLog("" + ex, true);
        } catch (Throwable ex) {
            ex.printStackTrace();
        } finally {
            finalizeModule(pkcs11Module);
        }

        return kq;
    }

    /** Finalizes the module, which closes the sessions opened through it. */
    private static void finalizeModule(Module pkcs11Module) {
        try {
            if (pkcs11Module != null) pkcs11Module.finalize(null);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Logs into the token keystore with the PIN and signs the UTF-8 text with the key under ALIAS;
     * a wrong PIN or an absent token surfaces as an exception from load.
     */
    public static String signRSA2048(String pkcs11Password, String dataSign) throws Exception {

        Provider provider = getProvider();

        Security.addProvider(provider);
        KeyStore keyStore = KeyStore.getInstance("PKCS11", provider);
        keyStore.load(null, pkcs11Password.toCharArray());

        return doSign(ALIAS, dataSign, keyStore);
    }


    /**
     * Checks a Base64 SHA256withRSA signature from doSign against the public key in Libs/pub.cer
     * under ROOT_PATH. The file must hold Base64 of an X.509 SubjectPublicKeyInfo, the same form
     * that getPOfFuPuK returns. Every failure is rethrown wrapped in a RuntimeException.
     */
    public static boolean verifyNoCA(String message, String sign) throws Exception {
        boolean kq = false;
        try {
            byte[] publicBytes = Base64.decodeBase64(VimassFileManager.readFileNormal(VimassData.ROOT_PATH + "Libs/pub.cer"));
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicBytes);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PublicKey publicKey = keyFactory.generatePublic(keySpec);
            Signature sig = Signature.getInstance("SHA256WithRSA");
            sig.initVerify(publicKey);
            byte[] dataToSign = message.getBytes("UTF-8");
            sig.update(dataToSign);
            // Both sides hash the UTF-8 bytes of the text, so message must match the signed string
            // exactly.
            kq = sig.verify(Base64.decodeBase64(sign.getBytes("UTF-8")));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        return kq;
    }

    /**
     * Reads the key entry without a protection parameter because the keystore is already logged
     * in. A missing alias gives a null entry and then a NullPointerException; a non-key entry
     * gives a ClassCastException.
     */
    private static String doSign(String alias, String message, KeyStore keyStore) throws Exception {
        String kq = "";
        byte[] dataToSign = message.getBytes("UTF-8");
        KeyStore.Entry entry = keyStore.getEntry(alias, null);
        KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) entry;
        PrivateKey privateKey = privateKeyEntry.getPrivateKey();
        try {
            Signature sig = Signature.getInstance("SHA256WithRSA");
            sig.initSign(privateKey);
            sig.update(dataToSign);
            byte[] signatureBytes = sig.sign();
            // Returns the signature as Base64 text, which is the form verifyNoCA decodes.
            kq = new String(Base64.encodeBase64(signatureBytes), "UTF-8");
        } catch (Exception e) {
            throw e;
        }
        return kq;
    }


    /**
     * Built once and reused for the life of the class, so later changes to V or ROOT_PATH have no
     * effect.
     */
    private static Provider provider;

    private static Provider getProvider() {
        if (provider != null)
            return provider;
        // slotListIndex 0 matches the first slot used by checkDevice and changePass. The attribute
        // blocks are defaults that SunPKCS11 applies to RSA keys and certificates created through
        // it, so a key imported by importKey is stored on the token as sensitive and
        // non-extractable.
        String config = "" +
                "name = Spyrus-PKCS11\n" +
                "library = " + VimassData.ROOT_PATH + "Libs/lib2pkcs11x64sc.dll\n" +
                "slotListIndex = 0\n" +
                "attributes(*,CKO_PRIVATE_KEY,CKK_RSA) = {\n" +
                "CKA_EXTRACTABLE = false\n" +
                "CKA_SENSITIVE = true\n" +
                "CKA_PRIVATE = true\n" +
                "CKA_DECRYPT = true\n" +
                "CKA_UNWRAP = true\n" +
                "CKA_SIGN = true\n" +
                "CKA_SIGN_RECOVER = true\n" +
                "CKA_DERIVE = false\n" +
                "CKA_TOKEN = true\n" +
                "}\n" +
                "" +
                "attributes(*,CKO_PUBLIC_KEY,CKK_RSA) = {\n" +
                "CKA_PRIVATE = false\n" +
                "CKA_ENCRYPT = true\n" +
                "CKA_WRAP = true\n" +
                "CKA_VERIFY = true\n" +
                "CKA_VERIFY_RECOVER = true\n" +
                "CKA_DERIVE = true\n" +
                "CKA_TOKEN = true\n" +
                "}\n" +
                "" +
                "attributes(*,CKO_CERTIFICATE,*) = {\n" +
                "CKA_PRIVATE = false\n" +
                "}\n";

        if (V == 2) {
            config = "" +
                    "name = Spyrus-PKCS11\n" +
                    "library = " + VimassData.ROOT_PATH + "Libs/lib3pkcs11x64sc.dll\n" +
                    "slotListIndex = 0\n" +
                    "attributes(*,CKO_PRIVATE_KEY,CKK_RSA) = {\n" +
                    "CKA_EXTRACTABLE = false\n" +
                    "CKA_SENSITIVE = true\n" +
                    "CKA_PRIVATE = true\n" +
                    "CKA_DECRYPT = true\n" +
                    "CKA_UNWRAP = true\n" +
                    "CKA_SIGN = true\n" +
                    "CKA_SIGN_RECOVER = true\n" +
                    "CKA_DERIVE = false\n" +
                    "CKA_TOKEN = true\n" +
                    "}\n" +
                    "" +
                    "attributes(*,CKO_PUBLIC_KEY,CKK_RSA) = {\n" +
                    "CKA_PRIVATE = false\n" +
                    "CKA_ENCRYPT = true\n" +
                    "CKA_WRAP = true\n" +
                    "CKA_VERIFY = true\n" +
                    "CKA_VERIFY_RECOVER = true\n" +
                    "CKA_DERIVE = true\n" +
                    "CKA_TOKEN = true\n" +
                    "}\n" +
                    "" +
                    "attributes(*,CKO_CERTIFICATE,*) = {\n" +
                    "CKA_PRIVATE = false\n" +
                    "}\n";
        }
        if (V == 3) {
            config = "" +
                    "name = Spyrus-PKCS11\n" +
                    "library = " + VimassData.ROOT_PATH + "Libs/lib3pkcs11x64sd.dll\n" +
                    "slotListIndex = 0\n" +
                    "attributes(*,CKO_PRIVATE_KEY,CKK_RSA) = {\n" +
                    "CKA_EXTRACTABLE = false\n" +
                    "CKA_SENSITIVE = true\n" +
                    "CKA_PRIVATE = true\n" +
                    "CKA_DECRYPT = true\n" +
                    "CKA_UNWRAP = true\n" +
                    "CKA_SIGN = true\n" +
                    "CKA_SIGN_RECOVER = true\n" +
                    "CKA_DERIVE = false\n" +
                    "CKA_TOKEN = true\n" +
                    "}\n" +
                    "" +
                    "attributes(*,CKO_PUBLIC_KEY,CKK_RSA) = {\n" +
                    "CKA_PRIVATE = false\n" +
                    "CKA_ENCRYPT = true\n" +
                    "CKA_WRAP = true\n" +
                    "CKA_VERIFY = true\n" +
                    "CKA_VERIFY_RECOVER = true\n" +
                    "CKA_DERIVE = true\n" +
                    "CKA_TOKEN = true\n" +
                    "}\n" +
                    "" +
                    "attributes(*,CKO_CERTIFICATE,*) = {\n" +
                    "CKA_PRIVATE = false\n" +
                    "}\n";
        }
        if (V == 4) {
            config = "" +
                    "name = Spyrus-PKCS11\n" +
                    "library = " + VimassData.ROOT_PATH + "Libs/lib2pkcs11x64sd.dll\n" +
                    "slotListIndex = 0\n" +
                    "attributes(*,CKO_PRIVATE_KEY,CKK_RSA) = {\n" +
                    "CKA_EXTRACTABLE = false\n" +
                    "CKA_SENSITIVE = true\n" +
                    "CKA_PRIVATE = true\n" +
                    "CKA_DECRYPT = true\n" +
                    "CKA_UNWRAP = true\n" +
                    "CKA_SIGN = true\n" +
                    "CKA_SIGN_RECOVER = true\n" +
                    "CKA_DERIVE = false\n" +
                    "CKA_TOKEN = true\n" +
                    "}\n" +
                    "" +
                    "attributes(*,CKO_PUBLIC_KEY,CKK_RSA) = {\n" +
                    "CKA_PRIVATE = false\n" +
                    "CKA_ENCRYPT = true\n" +
                    "CKA_WRAP = true\n" +
                    "CKA_VERIFY = true\n" +
                    "CKA_VERIFY_RECOVER = true\n" +
                    "CKA_DERIVE = true\n" +
                    "CKA_TOKEN = true\n" +
                    "}\n" +
                    "" +
                    "attributes(*,CKO_CERTIFICATE,*) = {\n" +
                    "CKA_PRIVATE = false\n" +
                    "}\n";
        }
        // The leading "--" makes configure read the argument as configuration text rather than as
        // a file path.
        provider = new SunPKCS11().configure("--" + config);
        return provider;
    }


    /**
     * Writes each byte as two lowercase hex digits; example: {0x0a, (byte) 0xff} gives "0aff".
     */
    private static String bytesToHex(byte[] in) {
        final StringBuilder builder = new StringBuilder();
        for (byte b : in) {
            builder.append(String.format("%02x", b));
        }
        return builder.toString();
    }

    /**
     * Logs into the token keystore with passMPKI and returns the Base64 of the encoded public key
     * from the certificate under ALIAS, or an empty string on any failure.
     */
    public static String getPOfFuPuK(String passMPKI) {
        String kq = "";
        try {
            Provider provider = getProvider();

            Security.addProvider(provider);
            KeyStore keyStore = KeyStore.getInstance("PKCS11", provider);
            keyStore.load(null, passMPKI.toCharArray());
            KeyStore.Entry entry = keyStore.getEntry(ALIAS, null);
            KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) entry;
            Certificate certificate = privateKeyEntry.getCertificate();
            PublicKey pubKey = certificate.getPublicKey();
            byte[] encodedPublicKey = pubKey.getEncoded();
            kq = Base64.encodeBase64String(encodedPublicKey);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return kq;
    }
}
