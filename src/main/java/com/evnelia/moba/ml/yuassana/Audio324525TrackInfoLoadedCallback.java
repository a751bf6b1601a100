/*
 * Fills Audio324525's track fields from the lookup result and the stored item, clears its
 * unfetched item and task through static helpers, and replaces dialog 3 with dialog 2.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio324525TrackInfoLoadedCallback implements TrackInfoCallback
{
	final Audio324525 owner;
	final AudioItem item;

	Audio324525TrackInfoLoadedCallback(Audio324525 audio, AudioItem item)
	{
		owner = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		owner.removeDialog(3);
		Audio324525.clearUnfetchedAudioItem(owner);
		owner.trackInfoTitle = item.title;

		// A null info sets artist, album and year to empty strings instead of keeping an earlier
		// track's values.
		if(info != null)
		{
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio324525.resetTrackInfoScrollY(owner);
		owner.showingTrackInfo = true;
		// The task is cleared here, after the fields are filled.
		Audio324525.clearTrackInfoTask(owner);
		owner.showDialog(2);
	}
}
