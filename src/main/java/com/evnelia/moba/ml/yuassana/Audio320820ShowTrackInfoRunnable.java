/*
 * Runnable that removes dialog 3, clears the activity's pending track item and track info task,
 * sets the title and description from the item, empties the other track fields, resets the scroll
 * position and opens dialog 2.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio320820ShowTrackInfoRunnable implements Runnable {
	final Audio320820 activity;
	final AudioItem item;

	Audio320820ShowTrackInfoRunnable(final Audio320820 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio320820.clearPendingTrackItem(activity);
		// The task is cleared before the fields are set, unlike the loaded callback, which clears
		// it last.
		Audio320820.clearTrackInfoTask(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio320820.resetTrackInfoScrollY(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
