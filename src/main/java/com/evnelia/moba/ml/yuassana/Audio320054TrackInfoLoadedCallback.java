package com.evnelia.moba.ml.yuassana;

/**
 * Fills the activity's track fields for one item once track info arrives, then shows dialog 2.
 */
final class Audio320054TrackInfoLoadedCallback implements TrackInfoCallback {
	
	private final Audio320054 activity;
	private final AudioItem item;
	
	Audio320054TrackInfoLoadedCallback(Audio320054 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed first, so it is gone before dialog 2 is shown at the end.
		activity.removeDialog(3);
		Audio320054.clearPendingInfoItem(activity);
		activity.trackTitle = item.title;
		// A null result still shows the dialog, with artist, album and year set to empty strings
		// so the fields are never null.
		if (trackInfo != null) {
			activity.trackArtist = trackInfo.artist;
			activity.trackAlbum = trackInfo.album;
			activity.trackYear = trackInfo.year;
		}
		else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		Audio320054.resetTrackInfoScrollY(activity);
		activity.showingTrackInfo = true;
		// The info task is cleared only after every field and the flag are set, just before dialog
		// 2 opens.
		Audio320054.clearInfoTask(activity);
		activity.showDialog(2);
	}
}
