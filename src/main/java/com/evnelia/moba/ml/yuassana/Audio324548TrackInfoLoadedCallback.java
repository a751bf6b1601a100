package com.evnelia.moba.ml.yuassana;

/**
 * Responds to track info having been loaded. Displays the given track info in a
 * modal dialog.
 */
final class Audio324548TrackInfoLoadedCallback implements TrackInfoCallback
{
	/**
	 * Activity whose fields receive the track info.
	 */
	final Audio324548 owner;
	/** Item whose track info is displayed. */
	final AudioItem item;

	Audio324548TrackInfoLoadedCallback(Audio324548 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// remove progress dialog
		owner.removeDialog(3);

		// Only the item reference is cleared here; the task is cleared after the fields are set.
		Audio324548.clearTrackInfoItem(owner);

		// get details from the item
		owner.trackInfoTitle = item.title;

		// use extended info from track info if available
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;

		}
		else
		{
			// Empty strings rather than null, so fields from a previous track are cleared and
			// never shown again.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		// track info from Shoutcast is not available in this case
		owner.trackInfoShoutcast = "";
		// The description always comes from the item, whether or not trackInfo was supplied.
		owner.trackInfoDescription = item.description;

		Audio324548.resetTrackInfoScrollY(owner);

		// display modal dialog with information
		owner.showingTrackInfo = true;

		// Cleared after showingTrackInfo is set, just before dialog 2 opens.
		Audio324548.clearTrackInfoTask(owner);

		owner.showDialog(2);
	}
}
