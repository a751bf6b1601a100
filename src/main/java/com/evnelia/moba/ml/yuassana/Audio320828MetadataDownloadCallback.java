/*
 * Forwards metadata for one AudioItem to Audio320828.onTrackInfoLoaded. On error codes -3 or -1 it
 * stores the returned text in the activity's lastBadHtml; other codes are ignored.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio320828MetadataDownloadCallback implements MetadataTask.DownloadListener {
	final AudioItem item;
	final Audio320828 activity;

	Audio320828MetadataDownloadCallback(Audio320828 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		Audio320828.onTrackInfoLoaded(activity, item, metadata);
	}

	@Override
	public final void onError(String html, int errorCode) {
		switch (errorCode)
		{
			case -3:
			case -1:
				activity.lastBadHtml = html;
				break;
		}

	}
}
