package com.evnelia.moba.ml.yuassana;

/**
 * Download listener for one item; metadata goes to Audio324548.showTrackInfo, and codes -1 or -3
 * keep the html.
 */
final class Audio324548MetadataDownloadCallback implements MetadataTask.DownloadListener
{

	/*
	 * Members
	 */

	/** Parent activity. */
	final Audio324548 owner;
	/** Track whose information was requested. */
	final AudioItem item;

	/*
	 * Methods
	 */

	Audio324548MetadataDownloadCallback(Audio324548 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata result)
	{
		// Passes the item along so the result is handled for the track that was requested.
		Audio324548.showTrackInfo(owner,
				item,
				result);
	}

	@Override
	public final void onError(String html,
			int sizeOrHttpResultCode)
	{
		// if download failed/cancelled...
		if (sizeOrHttpResultCode == -1 ||
				sizeOrHttpResultCode == -3)
		{
			// remember the html of the failed download
			owner.lastBadHtml = html;
		}
	}
}
