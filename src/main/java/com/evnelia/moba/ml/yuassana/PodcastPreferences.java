package com.evnelia.moba.ml.yuassana;

import android.content.Context;

/**
 * The screens' player preference. Nothing writes a player type, so it is always the stream player.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * context is unused; the result never depends on it.
     */
    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
