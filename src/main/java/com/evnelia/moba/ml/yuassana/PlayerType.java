package com.evnelia.moba.ml.yuassana;

/**
 * Kind of player the screens read from the preferences.
 */
enum PlayerType {
    /**
     * This is the only constant; valueOf of any other name throws IllegalArgumentException.
     */
    STREAM
}
