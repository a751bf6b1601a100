/*
 * Handles a track info lookup result: it closes dialog 3, fills the owner's track fields from the
 * item and from info, then opens dialog 2.
 */
package com.evnelia.moba.ml.yuassana;

final class AudioInfoCallback
	implements TrackInfoCallback
{

	AudioInfoCallback(Audio324559 audio, AudioItem audioItem)
	{
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		owner.removeDialog(3);
		Audio324559.clearTrackInfoItem(owner);
		owner.trackTitle = item.title;
		// A null info still shows the dialog, with artist, album and year left empty.
		if (info != null)
		{
			owner.trackArtist = info.artist;
			owner.trackAlbum = info.album;
			owner.trackYear = info.year;
		} else
		{
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		Audio324559.resetTrackInfoScrollY(owner);
		owner.showingTrackInfo = true;
		Audio324559.clearTrackInfoTask(owner);
		owner.showDialog(2);
	}

	final Audio324559 owner;
	final AudioItem item;
}
