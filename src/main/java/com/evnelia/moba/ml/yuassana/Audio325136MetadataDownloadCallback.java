/*
 * Hands a finished metadata download for one item to Audio325136.showTrackInfo, or records certain
 * failure messages on the activity.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio325136MetadataDownloadCallback implements MetadataTask.DownloadListener {
	final Audio325136 audio;
	final AudioItem item;

	Audio325136MetadataDownloadCallback(Audio325136 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata result) {
		Audio325136.showTrackInfo(this.audio, this.item, result);
	}

	@Override
	public final void onError(final String message, int code) {
		// Only codes -1 and -3 overwrite lastBadHtml; any other code is dropped and the old value
		// stays.
		switch (code) {
			case -1:
			case -3:
				this.audio.lastBadHtml = message;
				break;
		}
	}
}
