/*
 * Routes one audio item's metadata download result back to the activity: metadata goes with that
 * item to showTrackInfo, and some errors store the returned text on the activity.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio324551MetadataDownloadCallback implements MetadataTask.DownloadListener {
    final Audio324551 outer;

    Audio324551MetadataDownloadCallback(Audio324551 activity, AudioItem item) { outer = activity; this.item = item; }

    @Override
    public final void onMetadata(TrackMetadata meta) { Audio324551.showTrackInfo(outer, item, meta); }

    @Override
    public final void onError(String lastBadHtml, int errorCode) {
        // the text is only kept for error codes -3 and -1
        if (errorCode == -3 ||
                errorCode == -1)
        {
            // Other error codes leave any previously stored text unchanged.
            outer.lastBadHtml = lastBadHtml;
        }
    }

    final AudioItem item;
}
