/*
 * Shows dialog 2 for an item without fetched info: it removes dialog 3, clears the pending item
 * and task, then fills the title and description from the item and blanks every other field.
 */
package com.evnelia.moba.ml.yuassana;

final class TrackInfoShowRunnable implements Runnable {
	final Audio325125 owner;
	final AudioItem item;

	TrackInfoShowRunnable(Audio325125 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Audio325125.clearTrackInfoItem(owner);
		Audio325125.clearTrackInfoTask(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio325125.resetTrackInfoScrollY(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
