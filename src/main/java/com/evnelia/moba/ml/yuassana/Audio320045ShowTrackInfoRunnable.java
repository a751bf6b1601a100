/*
 * When run, removes dialog 3 on Audio320045 and clears its pending item and task. It sets the info
 * fields from the item's title and description with all others empty, resets the info scroll, and
 * opens dialog 2.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio320045ShowTrackInfoRunnable implements Runnable {

	Audio320045ShowTrackInfoRunnable(Audio320045 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio320045.clearPendingItem(owner);
		Audio320045.clearPendingTask(owner);
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoYear = "";
		owner.infoShoutcast = "";
		owner.infoDescription = item.description;
		Audio320045.resetInfoScrollY(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	final Audio320045 owner;
	final AudioItem item;
}
