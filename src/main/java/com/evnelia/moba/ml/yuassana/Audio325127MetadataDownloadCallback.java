/*
 * Listener for a metadata download on one audio item. Metadata goes with the item to
 * Audio325127.showTrackInfoAsync. For error codes -3 and -1 the returned html is stored in the
 * activity's lastBadHtml; -2 and any other code are ignored.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio325127MetadataDownloadCallback implements MetadataTask.DownloadListener {
    final Audio325127 activity;
    final AudioItem item;

    Audio325127MetadataDownloadCallback(Audio325127 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata md) {
        Audio325127.showTrackInfoAsync(this.activity, this.item, md);
    }

    @Override
    public final void onError(String html, int errorCode) {
        switch (errorCode) {
            case -3:
            case -1:
                this.activity.lastBadHtml = html;
                return;
            case -2:
            default:
                return;
        }
    }
}
