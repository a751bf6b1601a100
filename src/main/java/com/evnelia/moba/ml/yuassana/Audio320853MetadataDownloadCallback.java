/*
 * Passes finished metadata for one item to Audio320853.showTrackInfo, together with the outer
 * object.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio320853MetadataDownloadCallback implements MetadataTask.DownloadListener {
    final Audio320853 outer;
    final AudioItem item;

    Audio320853MetadataDownloadCallback(Audio320853 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata info) {
        Audio320853.showTrackInfo(outer, item, info);
    }

    @Override
    public final void onError(String statusInfo, int status) {
        // Codes -3 and -1 share one branch that stores statusInfo in lastBadHtml. Other codes have
        // no case and are ignored.
        switch (status) {
            case -3:
            case -1:
                outer.lastBadHtml = statusInfo;
                break;
        }
    }
}
