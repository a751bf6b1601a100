/*
 * Forwards metadata for the bound item to Audio320069.showTrackInfo; on error, only codes -3 and
 * -1 store the html, here in the owner's lastHtml field, and every other code is ignored.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio320069MetadataDownloadCallback implements MetadataTask.DownloadListener {
    final Audio320069 owner;
    final AudioItem item;

    Audio320069MetadataDownloadCallback(Audio320069 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata result) {
        Audio320069.showTrackInfo(this.owner, this.item, result);
    }

    @Override
    public final void onError(String html, int code) {
        if ((code == -3) || (code == -1)) {
            this.owner.lastHtml = html;
        }
    }
}
