package PellaRo.util;

import com.google.gson.Gson;

/**
 * The install's settings and the shared log and JSON helpers.
 */
public class VimassData {

    /** The install's folder, ending in a separator: system property vimass.root. */
    public static String ROOT_PATH = System.getProperty("vimass.root", "D:\\u01\\Vimass\\");

    /** The token's PKCS#11 library, in ROOT_PATH/Libs. */
    public static String PATH_LIB = ROOT_PATH + "Libs/lib2pkcs11x64sc.dll";

    /** The number of the token this install is bound to: system property vimass.token. */
    public static String TEMP1 = System.getProperty("vimass.token", "");

    /** The key that a link request's checkData is made with: system property vimass.linkKey. */
    public static String LINK_KEY = System.getProperty("vimass.linkKey", "582058048fdjjvkahkjksjgksr");

    /** The soft OTP key text, kept by the install in ROOT_PATH/softtoken.key. */
    public static String TEMP3 = VimassFileManager.readFileNormal(ROOT_PATH + "softtoken.key").trim();

    public static void showLog(String text, boolean show) {
        if (show) {
            System.out.println(text);
        }
    }

    /**
     * @return the object's JSON
     */
    public static String toStringFromObject(Object object) {
        return new Gson().toJson(object);
    }
}
