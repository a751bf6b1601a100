package com.evnelia.moba.ml.yuassana;

/**
 * Receives the result of downloading the metadata of a track.
 */
final class Audio320051MetadataDownloadCallback implements MetadataTask.DownloadListener {
	/**
	 * Both references are fixed at construction, so a result always goes to this activity instance
	 * and this item, never to whatever item is current later.
	 */
	final Audio320051 audio;
	final AudioItem item;

	/**
	 * Neither argument is checked here. One instance is created per metadata request.
	 */
	Audio320051MetadataDownloadCallback(Audio320051 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	/**
	 * Invoked when the metadata has been loaded; hands it on to the activity together with
	 * the item it belongs to.
	 *
	 * @param metadata the TrackMetadata object
	 */
	@Override
	public final void onMetadata(TrackMetadata metadata) {
		// The item is passed along so the metadata is applied to the track that requested it, not
		// to whatever is current now.
		Audio320051.showTrackInfo(audio, item, metadata);
	}

	/**
	 * Invoked when an error occurs downloading the metadata.
	 *
	 * @param text the text of the error message
	 * @param id the error code
	 */
	@Override
	public final void onError(String text, int id) {
		// Only these two codes store the text in lastHtml. All other codes are ignored.
		if ((id == -3) || (id == -1)) {
			// keep the text of the message describing the error
			audio.lastBadHtml = text;
		}
	}
}
