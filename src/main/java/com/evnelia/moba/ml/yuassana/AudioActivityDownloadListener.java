package com.evnelia.moba.ml.yuassana;

/**
 * Passes downloaded metadata back to the activity.
 */
final class AudioActivityDownloadListener implements MetadataTask.DownloadListener {
    final Audio318262 activity;
    final AudioItem item;
    
    AudioActivityDownloadListener(Audio318262 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onMetadata(TrackMetadata metadata) {
        Audio318262.showTrackInfo(activity, item, metadata);
    }
    
    @Override
    public final void onError(String lastHtml, int errno) {
        // only these two error codes keep the text
        if (errno != -3 && errno != -1) {
            return;
        }
        activity.lastHtml = lastHtml;
    }
}
