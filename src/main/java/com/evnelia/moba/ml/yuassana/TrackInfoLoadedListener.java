/*
 * Receives track info for an item, fills the owner's track-info fields from it and from the item,
 * clears the pending item and task, and shows dialog 2 after removing dialog 3.
 */
package com.evnelia.moba.ml.yuassana;

final class TrackInfoLoadedListener implements TrackInfoCallback {
	final Audio325125 owner;

	TrackInfoLoadedListener(Audio325125 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		Audio325125.clearTrackInfoItem(owner);
		owner.trackInfoTitle = item.title;

		// A null result still shows the dialog, with the artist, album and year left empty.
		if( trackInfo != null )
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
		Audio325125.resetTrackInfoScrollY(owner);
		owner.showingTrackInfo = true;
		Audio325125.clearTrackInfoTask(owner);
		owner.showDialog(2);
	}
}
