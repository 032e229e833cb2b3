package PellaRo.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import org.apache.commons.codec.binary.Base64;

/**
 * Text helpers shared by the util packages: hashes, random keys, Base64 and hex.
 */
public class VimassCommon {

    private static final String UPPER_CASE_AND_DIGITS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * @return the MD5 of the text's UTF-8 bytes, as lower-case hex
     */
    public static String bamMD5(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (byte b : hash) {
                builder.append(String.format("%02x", b));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return length random upper-case letters and digits
     */
    public static String generateSessionKeyUpCase(int length) {
        return randomText(UPPER_CASE_AND_DIGITS, length);
    }

    private static String randomText(String alphabet, int length) {
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            builder.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        }
        return builder.toString();
    }

    /**
     * @return the Base64 of the text's UTF-8 bytes
     */
    public static String setBase64(String text) {
        return Base64.encodeBase64String(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * @return the UTF-8 text that the Base64 input encodes
     */
    public static String getBase64(String base64) {
        return new String(Base64.decodeBase64(base64), StandardCharsets.UTF_8);
    }

    /**
     * @return the digits of the text, in their order ("" for none)
     */
    public static String getNumber(String text) {
        return text == null ? "" : text.replaceAll("[^0-9]", "");
    }

    /**
     * @return the text whose characters the hex gives, one for each two hex digits
     */
    public static String hexToAscii(String hex) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i + 1 < hex.length(); i += 2) {
            builder.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
        }
        return builder.toString();
    }
}
