/*
 * Hands metadata for one item to the static Audio285199.onTrackInfoResult, and keeps error text on
 * the owner for codes -3 and -1.
 */
package com.evnelia.moba.ml.yuassana;

/*
 * Receives the result of loading a track's metadata.
 */
final class Audio285199MetadataDownloadCallback implements MetadataTask.DownloadListener {
	final Audio285199 outer;
	final AudioItem item;

	Audio285199MetadataDownloadCallback(Audio285199 audio, AudioItem item) {
		this.outer = audio;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(TrackMetadata metadata) {
		Audio285199.onTrackInfoResult(outer, item, metadata);
	}
	
	@Override
	public final void onError(String url, int errorType) {
		switch (errorType) {
			// Case -3 has no break and falls into -1, so both store the text.
			case -3:
				
			case -1:
				outer.lastBadHtml = url;
				break;
		}
	}
}
