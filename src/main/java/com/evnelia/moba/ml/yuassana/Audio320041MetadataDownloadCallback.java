/*
 * Metadata download listener for one AudioItem of Audio320041: a result goes to
 * Audio320041.showTrackInfo together with the item.
 */
package com.evnelia.moba.ml.yuassana;

/**
 * Async callback to handle downloaded files.
 */
final class Audio320041MetadataDownloadCallback implements MetadataTask.DownloadListener {

	final Audio320041 audio;
	final AudioItem item;

	Audio320041MetadataDownloadCallback(Audio320041 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata result) {
		Audio320041.showTrackInfo(audio, item, result);
	}

	@Override
	public final void onError(String errorMessage, final int responseCode) {
		// Only codes -3 and -1 keep the message in lastBadHtml; other codes change nothing.
		if (responseCode == -3 || responseCode == -1) {
			audio.lastBadHtml = errorMessage;
		}
	}
}
