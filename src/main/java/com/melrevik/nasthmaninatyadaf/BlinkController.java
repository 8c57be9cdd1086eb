/*
 * Repeats a runnable on the main looper every 500 ms from start() until stop(); the first run
 * comes one interval after start().
 */
package com.melrevik.nasthmaninatyadaf;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable on the main thread twice a second from start() until stop().
 */
final class BlinkController {

    static final int INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    BlinkController(final Runnable blink) {
        tick = new Runnable() {
            @Override
            public void run() {
                blink.run();
                // Reposting itself keeps the cycle going until removeCallbacks drops the pending
                // post.
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    void start() {
        if (!running) {
            // The flag stops a second start() from posting a second chain of ticks.
            running = true;
            handler.postDelayed(tick, INTERVAL_MILLIS);
        }
    }

    void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
