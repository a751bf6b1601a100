/*
 * Links a metadata download to one Audio320048 screen and item: metadata goes straight to
 * Audio320048.showTrackInfo, while errors only record the message.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio320048MetadataDownloadCallback implements MetadataTask.DownloadListener {
    final Audio320048 audio;
    final AudioItem item;

    Audio320048MetadataDownloadCallback(Audio320048 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override // com.evnelia.moba.ml.yuassana.MetadataTask.DownloadListener
    public final void onError(String message, int code) {
        // Only codes -3 and -1 store the message in lastStatusHtml; any other code leaves the
        // earlier value in place.
        if (code == -3 || code == -1) {
            this.audio.lastStatusHtml = message;
        }
    }

    @Override // com.evnelia.moba.ml.yuassana.MetadataTask.DownloadListener
    public final void onMetadata(TrackMetadata trackMetadata) {
        Audio320048.showTrackInfo(this.audio, this.item, trackMetadata);
    }
}
