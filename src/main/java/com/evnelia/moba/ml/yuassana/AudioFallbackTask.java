/*
 * Shows dialog 2 with only the item's title and description as track info, blanking artist, album,
 * year and Shoutcast after clearing the pending lookup state.
 */
package com.evnelia.moba.ml.yuassana;

final class AudioFallbackTask
	implements Runnable
{

	AudioFallbackTask(Audio324559 audio, AudioItem audioItem)
	{
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Audio324559.clearTrackInfoItem(owner);
		Audio324559.clearTrackInfoTask(owner);
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		Audio324559.resetTrackInfoScrollY(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	final Audio324559 owner;
	final AudioItem item;
}
