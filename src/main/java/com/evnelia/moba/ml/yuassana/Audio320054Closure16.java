package com.evnelia.moba.ml.yuassana;

/**
 * Download listener for one item that forwards metadata and keeps the last error message on the
 * activity.
 */
final class Audio320054Closure16 implements MetadataTask.DownloadListener2 {
	
	private final Audio320054 activity;
	private final AudioItem item;
	
	Audio320054Closure16(Audio320054 itemActivity, AudioItem item) {
		this.activity = itemActivity;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(TrackMetadata paramTrackMetadata) {
		Audio320054.access$3300(activity, item, paramTrackMetadata);
	}
	
	@Override
	public final void onError(String paramString, int paramInt) {
		// Only statuses -3 and -1 record the message; any other status is ignored.
		if (paramInt == -3 || paramInt == -1) {
			activity.lastBadHtml = paramString;
		}
	}
}
