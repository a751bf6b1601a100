/*
 * Receives the metadata download result for one audio item. Success goes to
 * Audio320856.showTrackInfo with the activity and item. On failure the error text is stored on the
 * activity's lastBadHtml, but only when the code is -1 or -3.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio320856MetadataDownloadCallback implements MetadataTask.DownloadListener {
	final Audio320856 outer;
	final AudioItem item;

	Audio320856MetadataDownloadCallback(Audio320856 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata result) {
		Audio320856.showTrackInfo(outer, item, result);
	}

	@Override
	public final void onError(String error, int httpStatusCode) {
		// Only these two codes keep the error text
		switch (httpStatusCode) {
		case -1:
		case -3:
			outer.lastBadHtml = error;
			break;
		}
	}

}
