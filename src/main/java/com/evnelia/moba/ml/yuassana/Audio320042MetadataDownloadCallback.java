/*
 * Listener for one item's metadata download on Audio320042. A result is passed with the item to
 * Audio320042.showTrackInfoDialog, and an error may record its text in lastBadHtml.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio320042MetadataDownloadCallback implements MetadataTask.DownloadListener {
	final Audio320042 owner;
	final AudioItem item;

	Audio320042MetadataDownloadCallback(Audio320042 owner, AudioItem audioItem) {
		super();
		this.owner = owner;
		item = audioItem;
	}

	@Override
	public final void onMetadata(TrackMetadata trackMetadata) {
		Audio320042.showTrackInfoDialog(owner, item, trackMetadata);
	}

	@Override
	public final void onError(String htmlString, int errorCode) {
		// Only error codes -3 and -1 keep the returned text
		if (errorCode != -3 && errorCode != -1) {
			return;
		}
		owner.lastBadHtml = htmlString;
	}
}
