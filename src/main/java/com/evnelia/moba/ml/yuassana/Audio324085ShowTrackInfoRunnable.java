/*
 * Replaces dialog 3 with dialog 2, showing only the item's title and description and blanking
 * artist, album, year and shoutcast.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio324085ShowTrackInfoRunnable implements Runnable {
	final Audio324085 owner;
	final AudioItem item;

	Audio324085ShowTrackInfoRunnable(Audio324085 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.pendingInfoItem = null;
		owner.trackInfoTask = null;
		owner.trackTitle = item.title;
		// Empty strings overwrite any values an earlier track left behind, so no stale details
		// appear.
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
