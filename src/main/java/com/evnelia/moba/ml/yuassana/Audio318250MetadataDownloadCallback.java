/*
 * Sends downloaded metadata for one item to the static Audio318250.showTrackInfo, and stores error
 * text in lastBadHtml for codes -3 and -1 only.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio318250MetadataDownloadCallback implements MetadataTask.DownloadListener {
    final Audio318250 outer;
	final AudioItem item;
	 Audio318250MetadataDownloadCallback(Audio318250 outer, AudioItem item) {
		super();
        this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata downloadResult) {
		Audio318250.showTrackInfo(outer, item, downloadResult);
	}

	@Override
	public final void onError(String text, int errorCode) {
		switch (errorCode) {
			// Case -3 falls through to -1. The default case changes nothing.
			case - 3 :
			case - 1 :
				outer. lastBadHtml = text;
				break;
			default :
				break;
		}
	}
}
