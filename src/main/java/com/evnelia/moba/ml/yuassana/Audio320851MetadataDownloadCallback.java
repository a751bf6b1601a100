/*
 * Listener tied to one Audio320851 and one AudioItem. Downloaded metadata is passed to
 * Audio320851.showTrackInfo, and the string given to onError is saved in owner.lastBadHtml.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio320851MetadataDownloadCallback
    implements MetadataTask.DownloadListener
{
    final Audio320851 owner;
    final AudioItem item;

    Audio320851MetadataDownloadCallback (final Audio320851 aowner, final AudioItem aitem) {
        this.owner = aowner;
        this.item = aitem;
    }

    @Override
    public final void onMetadata (final TrackMetadata result) {
        Audio320851.showTrackInfo(this.owner, this.item, result);
    }

    @Override
    public final void onError (final String url, final int code) {
        // Only these error codes keep the received text
        if (code == -3 || code == -1) {
            this.owner.lastBadHtml = url;
        }
    }
}
