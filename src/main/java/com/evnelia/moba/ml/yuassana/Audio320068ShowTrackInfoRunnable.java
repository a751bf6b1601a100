/*
 * Runnable that closes dialog 3, clears the activity's track info item and task, sets the title
 * and description from the item, empties the other track fields, resets the scroll position and
 * opens dialog 2.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio320068ShowTrackInfoRunnable implements Runnable {

	final Audio320068 activity;
	final AudioItem item;

	Audio320068ShowTrackInfoRunnable(Audio320068 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio320068.clearTrackInfoItem(activity);
		// The task is cleared here before any field is set, whereas the loaded callback clears it
		// only just before opening the dialog.
		Audio320068.clearTrackInfoTask(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio320068.resetTrackInfoScrollY(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
