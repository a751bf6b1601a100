/*
 * Turns a track info lookup result for one item into the owner's trackInfo fields, closing dialog
 * 3 before opening dialog 2.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio318250TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio318250 outer;
	final AudioItem item;
	 Audio318250TrackInfoLoadedCallback(Audio318250 outer, AudioItem item) {
		super();
        this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.pendingTrackInfoItem = null;
		outer.trackInfoTitle = item.title;
		// A null result leaves artist, album and year as empty strings, so the dialog opens either
		// way.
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
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		// The task is cleared late, just before dialog 2 is shown.
		outer.trackInfoTask = null;
		outer.showDialog(2);
	}
}
