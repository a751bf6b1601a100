/*
 * Routes a finished metadata download for one item to Audio320050.showTrackInfo; errors only keep
 * the html.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio320050MetadataDownloadCallback implements MetadataTask.DownloadListener {
    final Audio320050 outer;
    final AudioItem item;

    Audio320050MetadataDownloadCallback(Audio320050 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        Audio320050.showTrackInfo(outer, item, metadata);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Codes -3 and -1 share one case that saves the html to lastBadHtml; any other code passes
        // through the switch with no effect.
        switch (errorCode) {
            case -3:
            case -1:
                outer.lastBadHtml = html;
                break;
        }
    }
}
