/*
 * Forwards a metadata download outcome to an Audio324094: metadata goes to its static
 * showTrackInfo with the stored item, and some errors keep the html.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio324094MetadataDownloadCallback implements MetadataTask.DownloadListener {
	final Audio324094 outer;
	final AudioItem item;
	Audio324094MetadataDownloadCallback(Audio324094 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata trackMetadata) {
		Audio324094.showTrackInfo(outer, item, trackMetadata);
	}

	@Override
	public final void onError(String html, int resultCode) {
		// Only -3 and -1 record the html; other codes have no case and do nothing.
		switch (resultCode) {
			case -3:
				// Fall through
			case -1:
				outer.lastBadHtml = html;
				break;
		}
	}
}
