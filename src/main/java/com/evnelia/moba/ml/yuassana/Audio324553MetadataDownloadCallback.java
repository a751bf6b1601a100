/*
 * Routes a MetadataTask's outcome for one AudioItem: metadata goes to Audio324553.showTrackInfo,
 * and error codes -3 and -1 store the returned html in lastBadHtml.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio324553MetadataDownloadCallback implements MetadataTask.DownloadListener {
	final Audio324553 owner;
	final AudioItem item;
	
	Audio324553MetadataDownloadCallback(Audio324553 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		Audio324553.showTrackInfo(owner, item, metadata);
	}

	@Override
	public final void onError(String html, int code) {
		if (code == -3 || code == -1)
			owner.lastBadHtml = html;
	}
}
