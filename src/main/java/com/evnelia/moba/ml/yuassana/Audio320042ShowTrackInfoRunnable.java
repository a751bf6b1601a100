/*
 * When run, removes dialog 3 on Audio320042 and clears its pending item and task. It then opens
 * dialog 2 showing only the item's title and description.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio320042ShowTrackInfoRunnable implements Runnable {
	final Audio320042 owner;
	final AudioItem item;

	Audio320042ShowTrackInfoRunnable(Audio320042 owner, AudioItem audioItem) {
		super();
		this.owner = owner;
		item = audioItem;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Audio320042.clearPendingItem(this.owner);
		Audio320042.clearPendingTask(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		// The other fields are blanked so nothing from a previously shown item stays in them.
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		Audio320042.resetTrackInfoScrollY(this.owner);
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
