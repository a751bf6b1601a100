package com.evnelia.moba.ml.yuassana;

/**
 * Fallback that shows dialog 2 with only the item's title and description, leaving the other track
 * fields empty.
 */
final class Audio320054ShowTrackInfoRunnable implements Runnable {
	private final Audio320054 activity;
	private final AudioItem item;
	
	Audio320054ShowTrackInfoRunnable(Audio320054 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio320054.clearPendingInfoItem(activity);
		// Unlike TrackInfoLoadedCallback, this runs clearInfoTask before the fields are filled in.
		Audio320054.clearInfoTask(activity);
		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		Audio320054.resetTrackInfoScrollY(activity);
		// The flag is set before showDialog(2), the same order as in the loaded callback, so both
		// paths leave the activity in the same state when the dialog opens.
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
