/*
 * Callback for a finished track info lookup. It closes dialog 3, stores the item's title and
 * description on the owner along with any artist, album and year from the result, then opens
 * dialog 2.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio320848TrackInfoLoadedCallback
implements TrackInfoCallback
{

	Audio320848TrackInfoLoadedCallback(Audio320848 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		// pendingTask is cleared only after every field is set, just before dialog 2 is shown.
		owner.pendingTask = null;
		owner.showDialog(2);
	}

	final Audio320848 owner;
	final AudioItem item;
}
