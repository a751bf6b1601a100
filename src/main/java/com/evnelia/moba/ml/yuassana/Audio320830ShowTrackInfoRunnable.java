/*
 * Opens the Audio320830 info dialog for an item that has no tag data. Dialog 3 is removed and the
 * pending item and info task are cleared. Title and description are copied, the other info fields
 * are emptied, the scroll is reset, and dialog 2 is shown.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio320830ShowTrackInfoRunnable implements Runnable {
	final Audio320830 activity;
	final AudioItem item;

	Audio320830ShowTrackInfoRunnable(Audio320830 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void run() {
		activity.removeDialog(3);

		Audio320830.clearGettingTrackItem(activity);

		Audio320830.clearTrackInfoTask(activity);

		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		Audio320830.resetTrackInfoScrollY(activity);
		activity.showingTrackInfo = true;

		activity.showDialog(2);
	}
}
