/*
 * Shows the TrackInfo result for one item in Audio320830. It closes dialog 3, clears the pending
 * item, copies title, tag fields and description into the activity, resets the scroll, clears the
 * info task and opens dialog 2.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio320830TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio320830 activity;
	final AudioItem item;

	Audio320830TrackInfoLoadedCallback(Audio320830 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo info) {
		activity.removeDialog(3);

		Audio320830.clearGettingTrackItem(activity);

		activity.trackInfoTitle = item.title;

		// Without a TrackInfo the three tag fields become empty strings, so only title and
		// description appear.
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		Audio320830.resetTrackInfoScrollY(activity);
		activity.showingTrackInfo = true;

		Audio320830.clearTrackInfoTask(activity);

		activity.showDialog(2);
	}
}
