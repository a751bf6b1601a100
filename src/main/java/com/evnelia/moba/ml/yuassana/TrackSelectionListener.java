/*
 * Receives metadata-download results for one track, passing successful metadata to
 * Audio325125.showTrackInfo; on error it records the failing URL only for results -1 and -3.
 */
package com.evnelia.moba.ml.yuassana;

final class TrackSelectionListener implements MetadataTask.DownloadListener
{

	final Audio325125 owner;
	final AudioItem item;

	TrackSelectionListener(Audio325125 owner, AudioItem audioItem)
	{
		this.owner = owner;
		item = audioItem;
	}
	
	@Override
	public final void onMetadata(TrackMetadata downloadResult)
	{
		Audio325125.showTrackInfo(owner, item, downloadResult);
	}

	@Override
	public final void onError(String url, int result)
	{
		// Remember the URL for results -1 and -3
		switch( result )
		{
		case -1:
		case -3:
			owner.lastBadUrl = url;
			break;
			
		default:
			break;
		}
	}
}
