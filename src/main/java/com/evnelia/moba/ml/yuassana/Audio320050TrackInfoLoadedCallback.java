/*
 * Shows the track info loaded for one item in the Audio320050 dialog 2: it closes dialog 3, clears
 * the pending track item, takes title and description from the item and takes artist, album and
 * year from the TrackInfo.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio320050TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio320050 outer;
    final AudioItem item;

    Audio320050TrackInfoLoadedCallback(Audio320050 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        Audio320050.clearPendingTrackItem(outer);
        outer.trackInfoTitle = item.title;
        // A null TrackInfo leaves artist, album and year empty, but the dialog still opens.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio320050.resetTrackInfoScrollY(outer);
        outer.showingTrackInfo = true;
        Audio320050.clearTrackInfoTask(outer);
        outer.showDialog(2);
    }
}
