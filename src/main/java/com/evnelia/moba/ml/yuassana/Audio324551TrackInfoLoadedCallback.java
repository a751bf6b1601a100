/*
 * Turns a finished track info lookup for one AudioItem into Audio324551's dialog 2. It removes
 * dialog 3 and clears the pending item. The title and description come from the item, and artist,
 * album and year from the TrackInfo.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio324551TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio324551 outer;

    Audio324551TrackInfoLoadedCallback(Audio324551 activity, AudioItem item) { outer = activity; this.item = item; }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        outer.removeDialog(3);

        Audio324551.clearPendingItem(outer);
        outer.trackInfoTitle = item.title;
        // A null info still opens dialog 2, with blank artist, album and year.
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

        Audio324551.resetTrackInfoScrollY(outer);
        outer.showingTrackInfo = true;
        Audio324551.clearInfoTask(outer);
        outer.showDialog(2);
    }

    final AudioItem item;
}
