/*
 * Sends metadata for the bound item to Audio320820.onTrackInfoLoaded; on error, codes -3 and -1
 * both reach the same case and store the html in lastBadHtml, and every other code does nothing.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio320820MetadataDownloadCallback implements MetadataTask.DownloadListener {
	final Audio320820 activity;
	final AudioItem item;

	Audio320820MetadataDownloadCallback(final Audio320820 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata trackMetadata) {
		Audio320820.onTrackInfoLoaded(this.activity, item, trackMetadata);
	}

	@Override
	public final void onError(String html, int result) {
		switch (result) {
		case -3:
			//$FALL-THROUGH$
		case -1: {
			this.activity.lastBadHtml = html;
			break;
		}
		}// switch
	}
}
