/*
 * Passes downloaded metadata to Audio324559.showTrackInfo for the item.
 */
package com.evnelia.moba.ml.yuassana;

final class AudioItemCallback implements MetadataTask.DownloadListener
{

	AudioItemCallback(Audio324559 audio, AudioItem audioItem)
	{
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void onMetadata(TrackMetadata trackmetadata)
	{
		Audio324559.showTrackInfo(owner, item, trackmetadata);
	}

	@Override
	public final void onError(String html, int code)
	{
		// Codes -1 and -3 store the html in lastBadHtml; any other code is ignored.
		switch (code)
		{
		case -1: 
		case -3: 
			owner.lastBadHtml = html;
			return;
		}
	}

	final Audio324559 owner;
	final AudioItem item;
}
