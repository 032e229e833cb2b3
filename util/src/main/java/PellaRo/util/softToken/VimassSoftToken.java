/*
 * Generates and verifies six-character time-based one-time passwords from one of two 40-character
 * secrets held in static fields. genSoftOTP derives the secrets only when secretA is missing or
 * has the wrong length, then always uses secretA. checkSoftOTP derives the secrets again on every
 * call and picks secretA or secretB. It then consults that key's ObjectCache so that a recent
 * success or run of failures blocks further checks, and it records each outcome back into that
 * cache.
 */
package PellaRo.util.softToken;

import PellaRo.util.VimassCommon;
import PellaRo.util.VimassData;
import PellaRo.util.kySoBaoMatSpyrus.VimassMPKIFunc;
import PellaRo.util.softToken.object.ObjectCache;

import java.util.Date;

/**
 * Sinh OTP tu token
 *
 */

public class VimassSoftToken {

    private static String secretA;
    private static String secretB;
    private static final int lengthK = 40;

    private static ObjectCache tokenCacheA;
    private static ObjectCache tokenCacheB;


    /**
     * With a device string of five or fewer characters, both secrets stay random and both caches
     * are replaced. Otherwise each secret is a 40-character window of VimassData.TEMP3, taken at a
     * digit-derived offset.
     */
    private static void setSecrets(String srJustNumAndCharacter) {
        secretA = VimassCommon.generateSessionKeyUpCase(lengthK);
        secretB = VimassCommon.generateSessionKeyUpCase(lengthK);
        if (srJustNumAndCharacter == null || srJustNumAndCharacter.length() <= 5) {
            tokenCacheA = new ObjectCache(secretA, 0, 0);
            tokenCacheB = new ObjectCache(secretB, 0, 0);
            return;
        }
        try {
            int offsetA = Integer.parseInt(VimassCommon.getNumber(VimassData.TEMP1));
            String result = VimassMPKIFunc.tempP;
            if (result == null || result.length() < 6) {
                result = VimassMPKIFunc.checkDevice();
            }
            // The second offset comes only from digits in the last four characters of the device
            // result.
            int offsetB = Integer.parseInt(VimassCommon.getNumber(result.substring(result.length() - 4)));
            String KeyTextA = VimassData.TEMP3.substring(offsetA);
            secretA = KeyTextA.substring(0, lengthK);
            String KeyTextB = VimassData.TEMP3.substring(offsetB);
            secretB = KeyTextB.substring(0, lengthK);
        } catch (Exception e) {
            // Clearing secretA makes the next genSoftOTP call attempt derivation again.
            secretA = null;
            throw new IllegalStateException("the soft OTP secrets can't be derived from the device data", e);
        }
        secretA = secretA.toUpperCase();
        secretB = secretB.toUpperCase();
        // Caches built here are created only once, so their lockout state survives later
        // re-derivations.
        if(tokenCacheA == null) {
            tokenCacheA = new ObjectCache(secretA, 0, 0);
            tokenCacheB = new ObjectCache(secretB, 0, 0);
        }
    }

    public static String genSoftOTP(String passMPKI) {
        long timeChay = (new Date()).getTime();
        if (secretA == null || secretA.length() != lengthK) {
            setSecrets(VimassMPKIFunc.checkDevice());
        }
        long time = (new Date()).getTime();
        String kq = CommonSoftToken.getRandom("", secretA, time);
        System.out.println("genSoftOTP:" + ((new Date()).getTime() - timeChay));
        return kq;
    }

    public static boolean checkSoftOTP(String otpCheck, boolean useSecondKey) {
        long timeChay = (new Date()).getTime();
        setSecrets(VimassMPKIFunc.checkDevice());
        boolean result = false;
        long time = (new Date()).getTime();
        String sTemp = secretA;
        if (useSecondKey) {
            sTemp = secretB;
        }
        ObjectCache cache = useSecondKey ? tokenCacheB : tokenCacheA;
        // An unexpired cache means a success or a fifth failure happened within the last 30
        // seconds, so the check fails without computing anything.
        if (cache != null && !cache.checkExpired(time)) {
            System.out.println("checkSoftOTP:" + ((new Date()).getTime() - timeChay) + " result:" + result);
            return false;
        }
        // Only six-character codes against a full 40-character key are compared; anything else is
        // recorded as a failure.
        if (sTemp != null && sTemp.length() == lengthK && otpCheck != null && otpCheck.length() == 6) {
            String otp = CommonSoftToken.getRandom("", sTemp, time);
            if (otpCheck.equals(otp)) {
                result = true;
            } else {
                // tolerate clock drift of up to 90 seconds either way
                for (int i : new int[]{0,-30, 30, -60, 60, -90, 90}) {
                    // For example, i = -30 evaluates the code as of 30,000 ms earlier.
                    long timeTemp = time + i *1000;
                    otp = CommonSoftToken.getRandom("", sTemp, timeTemp);
                    if (otpCheck.equals(otp)) {
                        result = true;
                        break;
                    }
                }
            }
        }
        if (useSecondKey) {
            tokenCacheB.fillData(otpCheck, result, time);
        } else {
            tokenCacheA.fillData(otpCheck, result, time);
        }
        System.out.println("checkSoftOTP:" + ((new Date()).getTime() - timeChay) + " result:" + result);
        return result;
    }
}
