package com.evnelia.moba.ml.yuassana;

/**
 * Metadata download callback for one audio item; it shows the track info on success.
 */
final class Audio285168MetadataDownloadCallback implements MetadataTask.DownloadListener {

	final Audio285168 outer;
	final AudioItem item;

	Audio285168MetadataDownloadCallback(Audio285168 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata track) {
		// Hands the fetched metadata to the owning screen together with the item that started this
		// request, so the info matches that item.
		outer.showTrackInfo(item, track);
	}

	@Override
	public final void onError(String lastErrorHtml, int statusCode) {
		// only the messages for status codes -3 and -1 are kept
		if (statusCode != -3 && statusCode != -1) {
			return;
		}
		outer.lastErrorHtml = lastErrorHtml;
	}

}
