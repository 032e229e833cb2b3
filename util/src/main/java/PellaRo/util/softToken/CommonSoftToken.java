package PellaRo.util.softToken;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Time-based one-time passwords (RFC 6238): 6 digits, a new one every 30 seconds.
 */
public class CommonSoftToken {

    private static final long STEP_MILLIS = 30 * 1000;

    /**
     * @param algorithm  the HMAC to use, "" for HmacSHA1
     * @param secret     the key text (its UTF-8 bytes are the HMAC key)
     * @param timeMillis the time the password is for
     * @return the 6-digit password of the 30-second step holding timeMillis
     */
    public static String getRandom(String algorithm, String secret, long timeMillis) {
        String mac = algorithm == null || algorithm.isEmpty() ? "HmacSHA1" : algorithm;
        try {
            Mac hmac = Mac.getInstance(mac);
            hmac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), mac));
            byte[] hash = hmac.doFinal(ByteBuffer.allocate(8).putLong(timeMillis / STEP_MILLIS).array());
            int offset = hash[hash.length - 1] & 0x0f;
            int code = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16)
                    | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
            return String.format("%06d", code % 1000000);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
