/*
 * Sends a metadata download outcome to an Audio324525. Metadata reaches its static showTrackInfo
 * with the stored item, and some errors record the html in mLastBadHtml.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio324525MetadataDownloadCallback implements MetadataTask.DownloadListener
{
	final Audio324525 owner;
	final AudioItem item;

	Audio324525MetadataDownloadCallback(Audio324525 audio, AudioItem item)
	{
		owner = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata)
	{
		Audio324525.showTrackInfo(owner, item, metadata);
	}

	@Override
	public final void onError(String html, int resultCode)
	{
		// Codes -3 and -1 keep the html; any other code is ignored.
		switch(resultCode)
		{
			case -3:
			case -1:
			{
				owner.mLastBadHtml = html;
				break;
			}
		}
	}
}
