package com.evnelia.moba.ml.yuassana;

	/**
	 * Fallback path that opens the track info dialog with only the title and description. It does the same as
	 * TrackInfoLoadedCallback, but calls clearPendingTask before setting the fields, not after.
	 */
	final class Audio325121ShowTrackInfoRunnable implements Runnable {
		final Audio325121 activity;
		
		Audio325121ShowTrackInfoRunnable(Audio325121 instance, AudioItem item) {
			activity = instance;
			this.item = item;
		}
		
		@Override
		public final void run() {
			// Dialog 3 is removed rather than dismissed, so the next request builds a new progress
			// dialog.
			activity.removeDialog(3);
	        Audio325121.clearPendingItem(activity);
	        Audio325121.clearPendingTask(activity);
	        // Every looked-up field is blanked, so values left over from an earlier item never
	        // appear in dialog 2.
	        activity.trackTitle = this.item.title;
	        activity.trackArtist = "";
	        activity.trackAlbum = "";
	        activity.trackYear = "";
	        activity.trackShoutcast = "";
	        activity.trackDescription = this.item.description;
	        Audio325121.resetTrackInfoScrollY(activity);
	        activity.showingTrackInfo = true;
	        activity.showDialog(2);
		}
		
		final AudioItem item;
	}
