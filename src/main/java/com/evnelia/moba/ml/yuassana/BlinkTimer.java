package com.evnelia.moba.ml.yuassana;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable on the main thread every INTERVAL_MS from start() until stop(). Both are
 * idempotent: a second start() does not schedule a second series of ticks.
 */
class BlinkTimer implements Runnable {

    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    BlinkTimer(Runnable tick) {

        this.tick = tick;
    }

    void start() {

        // The flag makes a second start() do nothing; without it a second chain of posts would run
        // and tick twice as often.
        if (!running) {
            running = true;
            handler.postDelayed(this, INTERVAL_MS);
        }
    }

    void stop() {

        running = false;
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {

        // Each tick posts the next one only after tick.run() returns, so ticks are INTERVAL_MS
        // plus the tick's own run time apart.
        if (running) {
            tick.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    }
}
