/*
 * Receives a TrackInfo result for the bound item, removes dialog 3, clears the track info item,
 * copies the result into the activity's track fields and opens dialog 2.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio320068TrackInfoLoadedCallback implements TrackInfoCallback {

	final Audio320068 activity;
	final AudioItem item;

	Audio320068TrackInfoLoadedCallback(Audio320068 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		Audio320068.clearTrackInfoItem(activity);
		activity.trackInfoTitle = item.title;
		// With a null result the dialog still opens, with empty artist, album and year.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio320068.resetTrackInfoScrollY(activity);
		activity.showingTrackInfo = true;
		// Cleared after all fields are filled and right before dialog 2 is shown.
		Audio320068.clearTrackInfoTask(activity);
		activity.showDialog(2);
	}
}
