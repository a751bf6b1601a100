/*
 * Fills the owner's track fields from a received TrackInfo and the stored item, then closes dialog
 * 3 and shows dialog 2. Title and description always come from the item.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio324085TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio324085 owner;
	final AudioItem item;

	Audio324085TrackInfoLoadedCallback(Audio324085 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.pendingInfoItem = null;
		owner.trackTitle = item.title;
		// A null trackInfo blanks artist, album and year rather than keeping an earlier track's
		// values.
		if (trackInfo != null) {
			owner.trackArtist = trackInfo.artist;
			owner.trackAlbum = trackInfo.album;
			owner.trackYear = trackInfo.year;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		// Here the task reference is cleared only after the fields are set, later than in the
		// runnable.
		owner.trackInfoTask = null;
		owner.showDialog(2);
	}
}
