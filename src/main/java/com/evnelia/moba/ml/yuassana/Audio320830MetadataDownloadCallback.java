/*
 * Relays a metadata download for one item to Audio320830.showTrackInfo. A failure with code -3 or
 * -1 makes the returned text the activity's lastBadHtml, and other codes are dropped.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio320830MetadataDownloadCallback implements MetadataTask.DownloadListener {
	final Audio320830 activity;
	final AudioItem item;

	Audio320830MetadataDownloadCallback(Audio320830 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void onMetadata(TrackMetadata metadata) {
		Audio320830.showTrackInfo(activity, item, metadata);
	}

	@Override
	public void onError(String text, int code) {
		switch (code) {
			case -3:
			case -1: {
				activity.lastBadHtml = text;
			}
		}
	}
}
