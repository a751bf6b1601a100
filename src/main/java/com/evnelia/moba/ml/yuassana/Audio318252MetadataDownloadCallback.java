/*
 * Passes downloaded metadata for one item to the static Audio318252.showTrackInfo. On error, only
 * codes -3 and -1 store the text on the owner.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio318252MetadataDownloadCallback implements MetadataTask.DownloadListener {
    final Audio318252 owner;
    final AudioItem item;

    Audio318252MetadataDownloadCallback(Audio318252 activity, AudioItem audio) {
        this.owner = activity;
        this.item = audio;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        Audio318252.showTrackInfo(this.owner, this.item, metadata);
    }

    @Override
    public final void onError(String html, int resultCode) {
        // Returns early for any other code, so -2 or 0 leaves lastBadHtml unchanged.
        if (resultCode != -3 && resultCode != -1) {
            return;
        }
        this.owner.lastBadHtml = html;
    }

}
