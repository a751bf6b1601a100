/*
 * Passes a finished metadata download to Audio320848.showTrackInfo, together with the owner and
 * item saved at construction.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio320848MetadataDownloadCallback
implements MetadataTask.DownloadListener
{

	Audio320848MetadataDownloadCallback(Audio320848 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata result)
	{
		Audio320848.showTrackInfo(owner, item, result);
	}

	@Override
	public final void onError(String html, int error)
	{
		// Codes -3 and -1 both keep the text in lastBadHtml. Any other code leaves it as it was.
		switch (error)
		{
			case -3:
				owner.lastBadHtml = html;
				break;

			case -1:
				owner.lastBadHtml = html;
				break;

			default:
				break;
		}
	}

	final Audio320848 owner;
	final AudioItem item;
}
