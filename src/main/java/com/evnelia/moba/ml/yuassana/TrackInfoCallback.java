package com.evnelia.moba.ml.yuassana;

/**
 * Receives the tags read by {@link AssetMetadataTask} or {@link FileInfoTask} on the main thread.
 */
interface TrackInfoCallback {

    /** @param info the clip's tags, or null when they could not be read */
    void onTrackInfo(TrackInfo info);
}
