/*
 * Fills the Audio320048 track info fields from a loaded TrackInfo and the item, then opens dialog
 * 2, after closing dialog 3 and clearing the pending item.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio320048TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio320048 audio;
    final AudioItem item;

    Audio320048TrackInfoLoadedCallback(Audio320048 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override // com.evnelia.moba.ml.yuassana.TrackInfoCallback
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        Audio320048.clearPendingItem(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        // A null TrackInfo still opens the dialog; in that case artist, album and year become
        // empty strings.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio320048.resetTrackInfoScrollY(this.audio);
        this.audio.showingTrackInfo = true;
        // The info task is cleared after the fields and flag are set, just before dialog 2 is
        // shown.
        Audio320048.clearInfoTask(this.audio);
        this.audio.showDialog(2);
    }
}
