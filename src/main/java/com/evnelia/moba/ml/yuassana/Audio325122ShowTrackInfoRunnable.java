/*
 * Opens dialog 2 for Audio325122 from the item alone: it closes dialog 3, clears the pending item
 * and task, then sets artist, album, year and shoutcast to empty strings.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio325122ShowTrackInfoRunnable implements Runnable {
		
		final Audio325122 activity;
		final AudioItem item;
		
		Audio325122ShowTrackInfoRunnable(Audio325122 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}
		
		@Override
		public final void run() {
			this.activity.removeDialog(3);
			Audio325122.clearPendingTrackInfoItem(this.activity);
			// The task is cleared here before the fields are set, whereas
			// Audio325122TrackInfoLoadedCallback clears it after them.
			Audio325122.clearTrackInfoTask(this.activity);
			
			this.activity.trackInfoTitle = this.item.title;
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
			this.activity.trackInfoShoutcast = "";
			this.activity.trackInfoDescription = this.item.description;
			Audio325122.resetTrackInfoScrollY(this.activity);
			this.activity.showingTrackInfo = true;
			this.activity.showDialog(2);
		}
	}
