/*
 * Hands metadata for the bound item to Audio320068.showTrackInfo; on error it saves the html into
 * the activity's lastBadHtml for the two codes checked below and leaves it unchanged for all
 * others.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio320068MetadataDownloadCallback implements MetadataTask.DownloadListener {

	final Audio320068 activity;
	final AudioItem item;

	Audio320068MetadataDownloadCallback(Audio320068 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		Audio320068.showTrackInfo(activity, item, metadata);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// only error codes -3 and -1 keep the returned page
		if (errorCode != -3 && errorCode != -1)
			return;
		activity.lastBadHtml = html;
	}
}
