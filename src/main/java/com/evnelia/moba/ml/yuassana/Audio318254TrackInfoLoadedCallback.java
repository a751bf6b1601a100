/*
 * Applies a track info lookup result for one item to the owner's fields, closing dialog 3 first
 * and opening dialog 2 last.
 */
package com.evnelia.moba.ml.yuassana;

/**
 * Callback receiving the track info loaded for a track.
 */
final class Audio318254TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio318254 owner;
    final AudioItem item;
    
    Audio318254TrackInfoLoadedCallback(Audio318254 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        owner.pendingTrack = null;
        owner.trackInfoTitle = item.title;
        // If the result is null, artist, album and year are set to empty strings and the dialog
        // opens anyway.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        // infoTask is cleared after all fields are set and before the dialog is shown.
        owner.infoTask = null;
        owner.showDialog(2);
    }
}
