package com.evnelia.moba.ml.yuassana;

/**
 * Fills the track info fields from the lookup, using empty strings when no info came back, then
 * shows the info dialog.
 */
final class Audio285168TrackInfoLoadedCallback implements TrackInfoCallback {

	final Audio285168 outer;
	final AudioItem item;

	Audio285168TrackInfoLoadedCallback(Audio285168 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// The progress dialog is removed before the info dialog opens so the two never overlap.
		outer.removeDialog(3);
		// The pending item is cleared at once, while infoTask is cleared only just before dialog 2
		// opens.
		outer.pendingItem = null;
		outer.trackInfoTitle = item.title;
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// A lookup result carries no stream data, so the stream field is always reset to empty
		// here.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// The track info is built only after every field is set, so no stale values from an
		// earlier track remain.
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.infoTask = null;
		outer.showDialog(2);
	}
}
