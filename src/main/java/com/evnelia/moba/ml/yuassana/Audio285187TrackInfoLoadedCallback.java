/*
 * Takes a track info lookup result for one item, closes dialog 3, clears the pending item, copies
 * the result into the owner's fields and opens dialog 2.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio285187TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio285187 owner;
    final AudioItem item;

    Audio285187TrackInfoLoadedCallback(Audio285187 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        owner.gettingTrackInfoItem = null;
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings,
        // as on the no-details path.
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.trackInfoTask = null;
        // Comes after all field assignments, so dialog 2 is opened only once they hold this item's
        // values.
        owner.showDialog(2);
    }
}
