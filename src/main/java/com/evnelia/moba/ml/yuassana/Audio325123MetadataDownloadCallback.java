/*
 * Forwards Audio325123's metadata download outcome: a successful result goes with the stored item
 * to showTrackInfo, and an error can keep the returned html on the activity.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio325123MetadataDownloadCallback implements MetadataTask.DownloadListener {

    // Instance creation

    Audio325123MetadataDownloadCallback(final Audio325123 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    // Operations from MetadataTask.DownloadListener

    @Override
    public final void onMetadata(TrackMetadata result) {
        Audio325123.showTrackInfo(outer, item, result);
    }

    @Override
    public final void onError(String html, int resultCode) {
        // For example, resultCode -3 stores html in lastBadHtml, while 0 leaves it unchanged.
        if (resultCode == -3 || resultCode == -1) {
            outer.lastBadHtml = html;
        }
    }

    // Private state
    
    private final Audio325123 outer;
    private final AudioItem item;
    
}
