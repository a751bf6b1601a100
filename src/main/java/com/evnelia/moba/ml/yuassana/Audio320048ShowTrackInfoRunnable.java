/*
 * Fallback that opens the Audio320048 info dialog using only the item's title and description: it
 * closes dialog 3, clears the pending item and info task, resets scroll and sets showingTrackInfo
 * before showing dialog 2.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio320048ShowTrackInfoRunnable implements Runnable {
    final Audio320048 audio;
    final AudioItem item;

    Audio320048ShowTrackInfoRunnable(Audio320048 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio320048.clearPendingItem(this.audio);
        Audio320048.clearInfoTask(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        // The other fields are blanked so that nothing from a previous item is shown.
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio320048.resetTrackInfoScrollY(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
