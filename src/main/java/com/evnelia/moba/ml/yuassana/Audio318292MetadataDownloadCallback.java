/*
 * Connects a metadata download to an Audio318292 instance: a result is passed, with the captured
 * item, to the static showTrackInfo, while errors coded -3 or -1 store their message in the
 * audio's lastBadHtml.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio318292MetadataDownloadCallback
    implements com.evnelia.moba.ml.yuassana.MetadataTask.DownloadListener {

    Audio318292MetadataDownloadCallback(com.evnelia.moba.ml.yuassana.Audio318292 audio, com.evnelia.moba.ml.yuassana.AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(com.evnelia.moba.ml.yuassana.TrackMetadata result) {
        com.evnelia.moba.ml.yuassana.Audio318292.showTrackInfo(audio, item, result);
    }

    @Override
    public final void onError(java.lang.String error, int errorCode) {
        // Any other error code is dropped, so lastBadHtml keeps its earlier value.
        if (errorCode == -3 || errorCode == -1) {
            audio.lastBadHtml = error;
        }
    }

    final com.evnelia.moba.ml.yuassana.Audio318292 audio;
    final com.evnelia.moba.ml.yuassana.AudioItem item;
}
