/*
 * Runnable that closes dialog 3, clears the owner's getting-track item and track info task, then
 * fills the owner's track fields from the item's title and description, empties the rest, resets
 * the scroll position and opens dialog 2.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio320052ShowTrackInfoRunnable implements Runnable {
	final Audio320052 owner;
	final AudioItem item;
	
	Audio320052ShowTrackInfoRunnable(final Audio320052 owner, final AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio320052.clearGettingTrackItem(owner);
		Audio320052.clearTrackInfoTask(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio320052.resetTrackInfoScrollY(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);		
	}
}
