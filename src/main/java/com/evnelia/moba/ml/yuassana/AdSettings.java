package com.evnelia.moba.ml.yuassana;

/**
 * Ad stand-in settings (see AdHelper): the ad slots a screen can ask for.
 */
public final class AdSettings {

    private AdSettings() {
    }

    public enum AdSlot {
        CONTENT
    }
}
