/*
 * Passes a metadata download's outcome back to an Audio324085: metadata goes to its static
 * showTrackInfo with the stored item, and some failures record the html.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio324085MetadataDownloadCallback implements MetadataTask.DownloadListener {
	final Audio324085 owner;
	final AudioItem item;

	Audio324085MetadataDownloadCallback(Audio324085 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onError(String html, int result) {
		// Codes -3 and -1 store the html in lastBadHtml; any other code is ignored.
		if (result == -3 || result == -1)
			owner.lastBadHtml = html;
	}

	@Override
	public final void onMetadata(TrackMetadata track) {
		Audio324085.showTrackInfo(owner, item, track);
	}
}
