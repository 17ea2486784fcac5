/*
 * Calls the given tick every 500 ms on the main looper: start posts one loop, which runs tick and
 * reposts itself while running holds, and stop clears the flag and removes the pending post.
 */
package com.SylaTia;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its tick every half second on the main thread between start and stop.
 */
public class BlinkController {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            if (running) {
                tick.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        }
    };

    public BlinkController(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        // The guard keeps a second start from posting another loop chain, which would double the
        // tick rate.
        if (!running) {
            running = true;
            handler.postDelayed(loop, INTERVAL_MILLIS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
