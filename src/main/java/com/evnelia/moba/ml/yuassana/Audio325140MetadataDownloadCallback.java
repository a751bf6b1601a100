/*
 * Passes a completed metadata download for one item to Audio325140.showTrackInfo, or keeps certain
 * failure messages on the activity.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio325140MetadataDownloadCallback implements MetadataTask.DownloadListener {
	final Audio325140 activity;
	final AudioItem item;
	
	Audio325140MetadataDownloadCallback(Audio325140 activity, AudioItem item) {
		this.activity = activity;		
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata result) {
		Audio325140.showTrackInfo(activity, item, result);
	}

	@Override
	public final void onError(String message, int errCode) {
		// Only error codes -3 and -1 replace lastBadPage; any other code is ignored.
		if(errCode == -3 || errCode == -1) {
			activity.lastBadPage = message;
		}
	}
	
}
