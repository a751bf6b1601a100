/*
 * Opens Audio324553's dialog 2 with only the item's own title and description. Before that it
 * removes dialog 3 and clears the pending item and task. Artist, album, year and shoutcast text
 * are set to empty strings.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio324553ShowTrackInfoRunnable implements Runnable {
	final Audio324553 owner;
	final AudioItem item;
	
	Audio324553ShowTrackInfoRunnable(Audio324553 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio324553.clearPendingItem(owner);
		Audio324553.clearPendingTask(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio324553.resetTrackInfoScrollY(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
