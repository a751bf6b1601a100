/*
 * Receives a track info lookup result for one item, closes dialog 3, clears pendingTrackItem,
 * fills the owner's track info fields and opens dialog 2.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio318252TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio318252 owner;
    final AudioItem item;

    Audio318252TrackInfoLoadedCallback(Audio318252 activity, AudioItem audio) {
        this.owner = activity;
        this.item = audio;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.pendingTrackItem = null;
        this.owner.trackInfoTitle = this.item.title;
        // With a null result, artist, album and year are set to empty strings instead, so the
        // dialog still opens.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        // pendingTask is cleared only after every field is written, just before dialog 2 is shown.
        this.owner.pendingTask = null;
        this.owner.showDialog(2);
    }

}
