/*
 * Relays one item's metadata download result to its Audio325134 activity, handing metadata to
 * Audio325134.showTrackInfo and screening error statuses before it records the message.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio325134MetadataDownloadCallback implements MetadataTask.DownloadListener {
    final Audio325134 activity;
    final AudioItem item;

    Audio325134MetadataDownloadCallback(Audio325134 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        // showTrackInfo is static and takes the activity explicitly, so this callback holds no
        // other state.
        Audio325134.showTrackInfo(this.activity, this.item, trackMetadata);
    }

    @Override
    public final void onError(String message, int downloadStatus) {
        switch (downloadStatus) {
            // Only statuses -3 and -1 keep the message as lastErrorHtml; every other error status is
            // ignored.
            case -3:
            case -1:
                 this.activity.lastErrorHtml = message;
        }
    }
}
