/*
 * Handles a finished track info lookup for Audio325121 by first closing dialog 3 and dropping the
 * pending item, then filling the fields.
 */
package com.evnelia.moba.ml.yuassana;

	/**
	 * Fills the activity's track info fields from the looked-up track info and then opens dialog 2.
	 */
	final class Audio325121TrackInfoLoadedCallback implements TrackInfoCallback {
		final Audio325121 activity;
		
		Audio325121TrackInfoLoadedCallback(Audio325121 instance, AudioItem item) {
			activity = instance;
			this.item = item;
		}
		
		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			activity.removeDialog(3);
			Audio325121.clearPendingItem(activity);
			activity.trackTitle = this.item.title;
			// A null trackInfo still opens the dialog: artist, album and year become empty
			// strings, while title and description still come from the item.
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
			Audio325121.resetTrackInfoScrollY(activity);
			activity.showingTrackInfo = true;
			// The pending task is cleared only after every field and the scroll reset are done,
			// just before dialog 2 is shown.
			Audio325121.clearPendingTask(activity);
			activity.showDialog(2);
		}
		
		final AudioItem item;
	}
