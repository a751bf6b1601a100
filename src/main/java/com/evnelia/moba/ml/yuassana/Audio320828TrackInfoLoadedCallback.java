package com.evnelia.moba.ml.yuassana;

final class Audio320828TrackInfoLoadedCallback implements TrackInfoCallback {
	final AudioItem item;
	final Audio320828 activity;

	Audio320828TrackInfoLoadedCallback(Audio320828 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dismisses dialog 3 before filling the info fields, then shows dialog 2 once
		// showingTrackInfo is set.
		activity.removeDialog(3);
		Audio320828.clearPendingTrackItem(activity);
		activity.trackInfoTitle = item.title;
		// A null result still opens the dialog, showing only title and description.
		if (trackInfo != null) {
			// Copied as they are, so a null field in trackInfo stays null, unlike the blanks used
			// when trackInfo itself is null.
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Never taken from the lookup, so always blank here.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio320828.resetTrackInfoScrollY(activity);
		activity.showingTrackInfo = true;
		// The task is cleared only after the fields are set, just before the dialog opens.
		Audio320828.clearTrackInfoTask(activity);
		activity.showDialog(2);
	}
}
