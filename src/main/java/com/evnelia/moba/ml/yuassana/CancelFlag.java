/*
 * Cancel token whose volatile flag makes a cancel() from another thread visible at once.
 */
package com.evnelia.moba.ml.yuassana;

final class CancelFlag implements DownloadTask {
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
