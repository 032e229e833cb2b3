/*
 * Tracks per-key lockout for OTP checks using a deadline timestamp and a consecutive-failure
 * counter.
 */
package PellaRo.util.softToken.object;

import java.util.Date;

public class ObjectCache {
    private String secret;
    private long time;
    private int countF;
    public ObjectCache() {
        secret = "";
        time = 0;
        countF = 0;
    }

    public ObjectCache(String sInput, long timeInput, int countFInput) {
        secret = sInput;
        time = timeInput;
        countF = countFInput;
    }
    /**
     * Expired means the input time is strictly after the stored deadline, so a new cache with time
     * 0 is already expired.
     */
    public boolean checkExpired(long timeInput) {
        boolean kq = false;
        long delta = timeInput - this.time;
        if(delta > 0) {
            kq = true;
        }
        return kq;
    }

    public void fillData(String otpCheck, boolean result, long timeInput) {
        if(result) {
            this.countF = 0;
            this.time = (new Date()).getTime() + 30 * 1000;
        } else {
            this.countF++;
            // Failures one to four only count; the fifth sets a 30-second deadline and restarts
            // the count.
            if(this.countF >= 5) {
                this.time = (new Date()).getTime() + 30 * 1000;
                this.countF = 0;
            }
        }
    }
}
