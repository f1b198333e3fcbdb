/*
 * Allows a pass once interval milliseconds of wall-clock time have gone by since the last recorded
 * pass; lastTime starts at 0, so the first tryPass succeeds. Passing false for updateDelay checks
 * without recording, and reset restarts the interval from now.
 */
package com.renroren.util;

public class Throttle {
    private long interval;
    private long lastTime;

    public Throttle(long interval) {
        this.interval = interval;
        this.lastTime = 0;
    }

    public boolean tryPass(boolean updateDelay) {
        long now = System.currentTimeMillis();
        if (now - lastTime >= interval) {
            if (updateDelay) this.lastTime = now;
            return true;
        }

        return false;
    }

    public void reset() {
        this.lastTime = System.currentTimeMillis();
    }
}
