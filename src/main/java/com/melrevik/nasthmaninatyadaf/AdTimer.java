package com.melrevik.nasthmaninatyadaf;

import android.os.SystemClock;

/**
 * Spaces interstitials: one may show once the interval has passed since the last one.
 */
final class AdTimer {

    static final long INTERVAL_MILLIS = 60000L;

    static long lastReset = -1;

    private AdTimer() {
    }

    static void reset() {
        lastReset = SystemClock.elapsedRealtime();
    }

    static boolean isDue() {
        return lastReset < 0 || SystemClock.elapsedRealtime() - lastReset >= INTERVAL_MILLIS;
    }
}
