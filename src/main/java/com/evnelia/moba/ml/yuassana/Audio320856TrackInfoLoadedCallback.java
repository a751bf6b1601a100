/*
 * Handles a finished track info lookup for one item. It closes dialog 3, takes the title and
 * description from the item, and takes artist, album and year from the result. It then marks the
 * info as showing, clears the pending task and opens dialog 2.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio320856TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio320856 outer;
	final AudioItem item;

	Audio320856TrackInfoLoadedCallback(Audio320856 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
    outer.removeDialog(3);
    outer.pendingTrackItem = null;
    outer.trackTitle = item.title;
    // A null result still opens the dialog, with artist, album and year set to empty strings
    // instead of being left at old values.
    if (trackInfo != null) {
      outer.trackArtist = trackInfo.artist;
      outer.trackAlbum = trackInfo.album;
      outer.trackYear = trackInfo.year;
    } else {
      outer.trackArtist = "";
      outer.trackAlbum = "";
      outer.trackYear = "";
    }
    outer.trackShoutcast = "";
    outer.trackDescription = item.description;
    outer.trackInfoScrollY = 0;
    outer.showingTrackInfo = true;
    outer.pendingTrackTask = null;
    // Every field and the flag are set before this call, so they are already in place when
    // showDialog prepares dialog 2.
    outer.showDialog(2);
	}

}
