/*
 * Forwards a finished metadata download for one item to Audio320046.showTrackInfo; on error codes
 * -3 or -1 it keeps the returned html in the owner's lastBadHtml, and it ignores any other code.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio320046MetadataDownloadCallback implements MetadataTask.DownloadListener {
    final Audio320046 owner;
    final AudioItem item;

    Audio320046MetadataDownloadCallback(Audio320046 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        Audio320046.showTrackInfo(owner, item, metadata);
    }

    @Override
    public final void onError(String html, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            owner.lastBadHtml = html;
        }
    }
}
