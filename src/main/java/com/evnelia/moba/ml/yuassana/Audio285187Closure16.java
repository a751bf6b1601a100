package com.evnelia.moba.ml.yuassana;

/**
 * Receives metadata for one captured item and hands it back to the owning screen together with
 * that item.
 */
final class Audio285187Closure16 implements MetadataTask.DownloadListener2 {
    final com.evnelia.moba.ml.yuassana.Audio285187 this$0;
    final com.evnelia.moba.ml.yuassana.AudioItem val$item;

    Audio285187Closure16(Audio285187 obj, AudioItem audioitem) {
        this$0 = obj;
        val$item = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata) {
        Audio285187.showTrackInfo(this$0, val$item, trackmetadata);
    }

    // Only error codes -3 and -1 keep the received text
    @Override
    public final void onError(String html, int errorCode) {
        // Any other error code is ignored and leaves the previously kept text unchanged.
        switch (errorCode) {
            case -3:
                this$0.lastHtml = html;
                break;

            case -1:
                this$0.lastHtml = html;
                break;
        }
    }
}
