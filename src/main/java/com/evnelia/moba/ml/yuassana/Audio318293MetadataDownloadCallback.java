/*
 * Forwards a downloaded TrackMetadata, together with its AudioItem, to Audio318293.showTrackInfo;
 * an error can only store the given title in lastBadHtml.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio318293MetadataDownloadCallback implements MetadataTask.DownloadListener {
	Audio318293MetadataDownloadCallback(Audio318293 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	final Audio318293 outer;
	private final AudioItem item;

	@Override
	public final void onMetadata(TrackMetadata result) {
		Audio318293.showTrackInfo(outer, item, result);
	}

	@Override
	public final void onError(String title, int statusCode) {
		// Codes -3 and -1 store the text; every other code is ignored.
		switch (statusCode) {
		case -3:
		case -1:
			outer.lastBadHtml = title;
			break;
		}
	}
}
