package com.evnelia.moba.ml.yuassana;

/**
 * One entry of an {@link AudioCacheMap}: the source uri it is keyed by, the path of its downloaded
 * copy, whether that copy is present, its state and the saved playback position.
 */
final class CacheItem {
    enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    /**
     * One instance is shared by every unknown key and its fields can be written, so a change to it
     * shows up for all of them.
     */
    private static final CacheItem EMPTY = new CacheItem("");

    /** The entry's key: the source uri. */
    String fileName;
    /** Absolute path of the downloaded copy, "" if none. */
    String toPath = "";
    /** Whether the downloaded copy is present. */
    boolean cached;
    CacheState state = CacheState.NONE;
    /** Saved playback position in ms. */
    int progress;

    CacheItem(String fileName) {
        this.fileName = fileName;
    }

    /** The shared item answered for unknown keys; it is never stored in a map. */
    static CacheItem empty() {
        return EMPTY;
    }
}
