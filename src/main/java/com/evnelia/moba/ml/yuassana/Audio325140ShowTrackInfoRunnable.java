/*
 * Opens track info dialog 2 for an item using only its title and description, first removing
 * dialog 3 and clearing the activity's pending item and metadata task.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio325140ShowTrackInfoRunnable implements Runnable {
	final Audio325140 activity;
	final AudioItem item;
	
	Audio325140ShowTrackInfoRunnable(Audio325140 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio325140.clearPendingItem(activity);
		Audio325140.clearMetadataTask(activity);
		activity.trackInfoTitle = item.title;
		// Tag fields are blanked so nothing from an earlier item stays.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio325140.resetTrackInfoScrollY(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
	
}
