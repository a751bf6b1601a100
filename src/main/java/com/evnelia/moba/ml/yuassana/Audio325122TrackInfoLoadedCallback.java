/*
 * Fills Audio325122's track info fields from a finished lookup and opens dialog 2, after first
 * closing dialog 3 and dropping the pending item.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio325122TrackInfoLoadedCallback implements TrackInfoCallback {
		
		final Audio325122 activity;
		final AudioItem item;
		
		Audio325122TrackInfoLoadedCallback(Audio325122 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}
		
		@Override
		public final void onTrackInfo(final TrackInfo trackInfo) {
			this.activity.removeDialog(3);
			Audio325122.clearPendingTrackInfoItem(this.activity);
			
			this.activity.trackInfoTitle = this.item.title;
			// With a null trackInfo, artist, album and year are set to empty strings; title and
			// description always come from the item.
			if (trackInfo != null) {
				this.activity.trackInfoArtist = trackInfo.artist;
				this.activity.trackInfoAlbum = trackInfo.album;
				this.activity.trackInfoYear = trackInfo.year;
			} else {
				this.activity.trackInfoArtist = "";
				this.activity.trackInfoAlbum = "";
				this.activity.trackInfoYear = "";
			}
			this.activity.trackInfoShoutcast = "";
			this.activity.trackInfoDescription = this.item.description;
			Audio325122.resetTrackInfoScrollY(this.activity);
			this.activity.showingTrackInfo = true;
			// The task reference is cleared only once all fields and the scroll reset are done,
			// right before the dialog opens.
			Audio325122.clearTrackInfoTask(this.activity);
			this.activity.showDialog(2);
		}
	}
