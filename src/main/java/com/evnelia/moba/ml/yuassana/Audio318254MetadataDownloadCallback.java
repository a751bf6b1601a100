package com.evnelia.moba.ml.yuassana;

/**
 * Listener receiving the metadata downloaded for a track.
 */
final class Audio318254MetadataDownloadCallback implements MetadataTask.DownloadListener {
    final Audio318254 owner;
    final AudioItem item;
    
    Audio318254MetadataDownloadCallback(Audio318254 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        Audio318254.onTrackInfoLoaded(owner, this.item, metadata);
    }

    @Override
    public final void onError(String message, int errorCode) {
        // Only error codes -3 and -1 keep the message
        if (errorCode != -3 && errorCode != -1) {
            return;
        }
        owner.lastBadHtml = message;
    }
}
