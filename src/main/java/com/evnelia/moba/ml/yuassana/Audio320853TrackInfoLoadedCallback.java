/*
 * Callback for a finished lookup on Audio320853. It closes dialog 3, clears gettingTrackInfoItem,
 * and copies the item's title and description and the result's artist, album and year into the
 * outer fields. It then opens dialog 2.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio320853TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio320853 outer;
    final AudioItem item;

    Audio320853TrackInfoLoadedCallback(Audio320853 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        outer.removeDialog(3);
        outer.gettingTrackInfoItem = null;
        outer.trackInfoTitle = item.title;
        // A null result gives empty artist, album and year.
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        // trackInfoTask is cleared only after all the fields are set.
        outer.trackInfoTask = null;
        outer.showDialog(2);
    }
}
