/*
 * Receives a metadata download started for one AudioItem on Audio320045. A result is shown through
 * Audio320045.showTrackInfo; an error can only update lastBadHtml.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio320045MetadataDownloadCallback implements MetadataTask.DownloadListener {

	Audio320045MetadataDownloadCallback(Audio320045 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	// DownloadListener implementation
	@Override
	public final void onMetadata(TrackMetadata metadata) {
		Audio320045.showTrackInfo(owner, item, metadata);
	}

	// DownloadListener implementation; keeps the html only for reasons -3 and -1
	@Override
	public final void onError(String html, int reason) {
		if (reason != -3 && reason != -1) {
			return;
		}
		owner.lastBadHtml = html;
	}

	final Audio320045 owner;
	final AudioItem item;
}
