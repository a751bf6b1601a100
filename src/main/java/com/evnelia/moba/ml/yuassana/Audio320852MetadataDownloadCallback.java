/*
 * Listener holding an Audio320852 and one AudioItem. Metadata is passed to
 * Audio320852.showTrackInfo, and on some error codes the error text is stored in outer.lastHtml
 * instead.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio320852MetadataDownloadCallback implements MetadataTask.DownloadListener {
    
    final Audio320852 outer;
    
    final AudioItem item;
    
    Audio320852MetadataDownloadCallback(Audio320852 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }
    
    @Override
    public final void onMetadata(TrackMetadata result) {
        Audio320852.showTrackInfo(this.outer, this.item, result);
    }
    
    @Override
    public final void onError(String html, int code) {
        // only the -3 and -1 codes keep the returned text
        if (code == -3 || code == -1) {
            this.outer.lastHtml = html;
        }
    }
}
