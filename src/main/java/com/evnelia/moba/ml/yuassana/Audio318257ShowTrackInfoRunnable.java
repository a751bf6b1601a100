/*
 * Opens dialog 2 for an item without looked-up details, after closing dialog 3 and clearing
 * pendingItem and pendingTask.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio318257ShowTrackInfoRunnable implements Runnable {
	
	final Audio318257 owner;
	
	final AudioItem item;
	
	Audio318257ShowTrackInfoRunnable(Audio318257 audio, AudioItem audioItem) {
		this.owner = audio;
		this.item = audioItem;
	}
	
	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.pendingItem = null;
		this.owner.pendingTask = null;
		this.owner.trackInfoTitle = this.item.title;
		// Artist, album, year and shoutcast are set to empty strings, not null.
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
