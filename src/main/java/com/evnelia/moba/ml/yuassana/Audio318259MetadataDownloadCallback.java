package com.evnelia.moba.ml.yuassana;

/**
 * Download callback bound to one item; completion is handed to the owner together with that item.
 */
final class Audio318259MetadataDownloadCallback implements MetadataTask.DownloadListener {
    final Audio318259 owner;
    final AudioItem item;

    Audio318259MetadataDownloadCallback(Audio318259 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata result) {
        Audio318259.showTrackInfo(owner, item, result);
    }

    @Override
    public final void onError(String message, int code) {
        // Only messages with code -3 or -1 are stored
        if (code != -3 && code != -1) {
            return;
        }
        owner.lastHtml = message;
    }
}
