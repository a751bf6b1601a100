package com.evnelia.moba.ml.yuassana;

/**
 * Fills the owner's track-info fields from the result and shows dialog 2 in place of dialog 3.
 */
final class Audio320848Closure17
implements TrackInfoCallback
{

	Audio320848Closure17(Audio320848 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		Audio320848.access$5300(owner);
		owner.trackInfoTitle = item.title;
		// A null result leaves empty strings rather than values from the last track shown.
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoGenre = trackInfo.genre;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoGenre = "";
		}
		owner.trackInfoComment = "";
		owner.trackInfoFileName = item.fileName;
		Audio320848.access$5100(owner);
		owner.trackInfoVisible = true;
		Audio320848.access$5500(owner);
		owner.showDialog(2);
	}

	final Audio320848 owner;
	final AudioItem item;
}
