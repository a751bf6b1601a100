package com.evnelia.moba.ml.yuassana;

/**
 * Receives metadata for one captured item and hands it back to the owning screen together with
 * that item.
 */
final class Audio285176MetadataDownloadCallback implements MetadataTask.DownloadListener {
    final Audio285176 owner;
    final AudioItem item;

    Audio285176MetadataDownloadCallback(Audio285176 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata) {
        // Goes through the static bridge on the owner. The captured item is passed along, so the
        // result is shown for the item that started the request.
        Audio285176.showTrackInfo(owner, item, trackmetadata);
    }

    // Only error codes -3 and -1 keep the received text
    @Override
    public final void onError(String html, int errorCode) {
        // Any other error code is ignored and leaves the previously kept text unchanged.
        switch (errorCode) {
            case -3:
                owner.lastHtml = html;
                break;

            case -1:
                owner.lastHtml = html;
                break;
        }
    }
}
