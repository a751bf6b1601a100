package com.evnelia.moba.ml.yuassana;

/**
 * Cancel token of a running cache load or save; cancel() may come from another thread.
 */
interface DownloadTask {
    void cancel();

    /**
     * This can turn true at any moment, so long work should check it again between steps.
     */
    boolean isCancelled();
}
