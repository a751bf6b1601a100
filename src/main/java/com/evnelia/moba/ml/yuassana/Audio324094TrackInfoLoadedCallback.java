/*
 * Fills Audio324094's track fields from the lookup result and the item, resets scrolling, clears
 * the pending item and task, and swaps dialog 3 for dialog 2.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio324094TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio324094 outer;
	final AudioItem item;
	Audio324094TrackInfoLoadedCallback(Audio324094 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(3);
		Audio324094.clearPendingItem(outer);

		outer.trackInfoTitle = item.title;
		// A null info blanks artist, album and year rather than keeping stale values.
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
		Audio324094.resetTrackInfoScrollY(outer);
		outer.showingTrackInfo = true;
		
		// The task is cleared only after all fields are set, unlike the runnable, which clears it
		// first.
		Audio324094.clearInfoTask(outer);
		
		// Show the track info dialog.
		outer.showDialog(2);
	}
}
