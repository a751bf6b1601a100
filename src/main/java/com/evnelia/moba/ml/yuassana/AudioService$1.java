package com.evnelia.moba.ml.yuassana;

/**
 * Posts a deferred processPending call for one value so it can run later on a handler or executor.
 */
final class AudioService$1 implements Runnable  {
    final AudioService service;
    final String value;

    AudioService$1(AudioService service, String value) {
        this.service = service;
        this.value = value;
    }

    @Override
    public final void run() {
        this.service.processPending(this.value);
    }
}
