/*
 * Receives a metadata download result for one item on behalf of an Audio324550. Metadata goes with
 * the item to Audio324550.showTrackInfo, and an error may store the returned text in lastBadHtml.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio324550MetadataDownloadCallback implements MetadataTask.DownloadListener
{
    final Audio324550 owner;
    final AudioItem item;
    
    Audio324550MetadataDownloadCallback(final Audio324550 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onMetadata(final TrackMetadata trackMetadata) {
        Audio324550.showTrackInfo(this.owner, this.item, trackMetadata);
    }
    
    @Override
    public final void onError(final String html, final int code) {
        // Only codes -3 and -1 keep the returned text
        switch (code) {
            case -3:
            case -1: {
                this.owner.lastBadHtml = html;
            }
            // Any other code leaves lastBadHtml as it was.
            default: {
            }
        }
    }
}
