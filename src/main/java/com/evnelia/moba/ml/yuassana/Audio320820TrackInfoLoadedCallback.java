/*
 * Receives a TrackInfo result for the bound item, removes dialog 3, clears the pending track item,
 * copies the result into the activity's track fields and opens dialog 2.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio320820TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio320820 activity;
	final AudioItem item;

	Audio320820TrackInfoLoadedCallback(final Audio320820 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo track) {
		activity.removeDialog(3);

		Audio320820.clearPendingTrackItem(activity);
		activity.trackInfoTitle = item.title;

		// With a null result the dialog still opens, with artist, album and year set to empty
		// strings.
		if (track != null) {
			activity.trackInfoArtist = track.artist;
			activity.trackInfoAlbum = track.album;
			activity.trackInfoYear = track.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}

		activity.trackInfoShoutcast = "";

		activity.trackInfoDescription = item.description;

		Audio320820.resetTrackInfoScrollY(activity);
		activity.showingTrackInfo = true;

		// Cleared after all fields are filled and right before dialog 2 is shown.
		Audio320820.clearTrackInfoTask(activity);

		activity.showDialog(2);
	}
}
