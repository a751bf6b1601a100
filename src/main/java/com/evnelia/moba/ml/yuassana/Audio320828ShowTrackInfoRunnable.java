package com.evnelia.moba.ml.yuassana;

final class Audio320828ShowTrackInfoRunnable implements Runnable {
	final AudioItem item;
	final Audio320828 activity;

	Audio320828ShowTrackInfoRunnable(Audio320828 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// Like the track info callback without metadata: the info dialog opens with empty artist,
		// album and year.
		activity.removeDialog(3);
		Audio320828.clearPendingTrackItem(activity);
		Audio320828.clearTrackInfoTask(activity);
		// Title and description come from the item; the other fields are blanked so values from an
		// earlier track do not remain.
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio320828.resetTrackInfoScrollY(activity);
		// Set before showDialog(2) is called.
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
