package com.evnelia.moba.ml.yuassana;

/**
 * Displays the basic info of an item in a modal dialog when no further track
 * info is available.
 */
final class Audio324548ShowTrackInfoRunnable implements Runnable
{
	/** Parent activity. */
	final Audio324548 owner;
	/** Item needing track info. */
	final AudioItem item;

	Audio324548ShowTrackInfoRunnable(Audio324548 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// remove progress dialog
		owner.removeDialog(3);

		// Item and task references are cleared before the fields are filled; the loaded callback
		// clears the task only at the end.
		Audio324548.clearTrackInfoItem(owner);

		Audio324548.clearTrackInfoTask(owner);

		// get details from the item
		owner.trackInfoTitle = item.title;

		// Cleared so the dialog doesn't show details left over from an earlier track.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";

		// No Shoutcast text is available on this path either.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		Audio324548.resetTrackInfoScrollY(owner);

		// display modal dialog with information
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
