/*
 * Passes downloaded TrackMetadata for the bound item to Audio320054.showTrackInfo; on error, only
 * codes -3 and -1 store the returned html in the activity's lastBadHtml, and other codes are
 * dropped.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio320054MetadataDownloadCallback implements MetadataTask.DownloadListener {
	
	private final Audio320054 activity;
	private final AudioItem item;
	
	Audio320054MetadataDownloadCallback(Audio320054 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(TrackMetadata metadata) {
		Audio320054.showTrackInfo(activity, item, metadata);
	}
	
	@Override
	public final void onError(String html, int errorCode) {
		if (errorCode == -3 || errorCode == -1) {
			activity.lastBadHtml = html;
		}
	}
}
