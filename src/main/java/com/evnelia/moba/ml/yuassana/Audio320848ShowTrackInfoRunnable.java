/*
 * Runnable that replaces dialog 3 with dialog 2. It fills the owner's track info from the item's
 * title and description only, and leaves artist, album, year and shoutcast empty.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio320848ShowTrackInfoRunnable
implements Runnable
{

	Audio320848ShowTrackInfoRunnable(Audio320848 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.pendingItem = null;
		owner.pendingTask = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	final Audio320848 owner;
	final AudioItem item;
}
