package com.evnelia.moba.ml.yuassana;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Fresh request codes: each call gives a new one, and the clock seed keeps them apart from the
 * codes of an earlier run of the process.
 */
public final class IdGenerator {

    /**
     * The ms clock is cut to its low 32 bits, so the seed can be negative. incrementAndGet wraps
     * around on overflow.
     */
    private static final AtomicInteger LAST_ID = new AtomicInteger((int) System.currentTimeMillis());

    private IdGenerator() {
    }

    public static int next() {
        return LAST_ID.incrementAndGet();
    }
}
