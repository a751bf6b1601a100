/*
 * Callback for a finished track-info lookup on Audio318293. It removes dialog 3, fills the title
 * and description from the item and artist, album and year from the result, then clears the task
 * and opens dialog 2.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio318293TrackInfoLoadedCallback implements TrackInfoCallback {
	Audio318293TrackInfoLoadedCallback(Audio318293 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	final Audio318293 outer;
	private final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo result) {
		outer.removeDialog(3);
		Audio318293.clearGettingTrackInfoItem(outer);
		outer.trackInfoTitle = item.title;
		// A null result leaves those three fields empty but still shows the dialog.
		if (result != null) {
			outer.trackInfoArtist = result.artist;
			outer.trackInfoAlbum = result.album;
			outer.trackInfoYear = result.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio318293.resetTrackInfoScrollY(outer);
		outer.showingTrackInfo = true;
		Audio318293.clearTrackInfoTask(outer);
		outer.showDialog(2);
	}
}
