package com.evnelia.moba.ml.yuassana;

/**
 * Shows the track info dialog with only the item's own title and description, leaving the other
 * fields empty.
 */
final class Audio324525ShowTrackInfoRunnable implements Runnable
{
	final Audio324525 owner;
	final AudioItem item;

	Audio324525ShowTrackInfoRunnable(Audio324525 audio, AudioItem item)
	{
		owner = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Same sequence as the callback version, but the clearTrackInfoTask call runs before the fields
		// are set.
		owner.removeDialog(3);
		// The unfetched item reference is cleared first; the fields below then hold only this
		// item's values.
		Audio324525.clearUnfetchedAudioItem(owner);
		Audio324525.clearTrackInfoTask(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio324525.resetTrackInfoScrollY(owner);
		// The flag is set before showDialog so it is already true when dialog 2 opens.
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
