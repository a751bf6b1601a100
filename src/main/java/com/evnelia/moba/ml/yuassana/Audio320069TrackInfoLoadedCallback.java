/*
 * Receives a TrackInfo result for the bound item, removes dialog 3, clears the track info item,
 * fills the owner's track fields and opens dialog 2.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio320069TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio320069 owner;
    final AudioItem item;

    Audio320069TrackInfoLoadedCallback(Audio320069 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        Audio320069.clearTrackInfoItem(this.owner);
        this.owner.trackTitle = this.item.title;
        // A null result still shows the dialog, with artist, album and year set to empty strings,
        // so these fields are never assigned null here.
        if (trackInfo != null) {
            this.owner.trackArtist = trackInfo.artist;
            this.owner.trackAlbum = trackInfo.album;
            this.owner.trackYear = trackInfo.year;
        } else {
            this.owner.trackArtist = "";
            this.owner.trackAlbum = "";
            this.owner.trackYear = "";
        }
        this.owner.trackShoutcast = "";
        this.owner.trackDescription = this.item.description;
        Audio320069.resetTrackInfoScrollY(this.owner);
        this.owner.showingTrackInfo = true;
        // The info task is cleared only after every field is set, just before dialog 2 opens.
        Audio320069.clearInfoTask(this.owner);

        this.owner.showDialog(2);
    }
}
