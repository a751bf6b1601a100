package com.evnelia.moba.ml.yuassana;

/**
 * Posts a deferred processPending call for one playlist id so it can run later on a handler or executor.
 */
final class ProcessPendingRunnable implements Runnable  {
    final AudioService service;
    final String playlistId;

    ProcessPendingRunnable(AudioService service, String playlistId) {
        this.service = service;
        this.playlistId = playlistId;
    }

    @Override
    public final void run() {
        // Runs on whatever thread executes this runnable, with the id fixed when it was built.
        this.service.processPending(this.playlistId);
    }
}
