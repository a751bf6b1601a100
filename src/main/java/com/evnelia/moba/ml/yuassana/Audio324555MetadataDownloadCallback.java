package com.evnelia.moba.ml.yuassana;

/**
 * Forwards download results for one item back to its owning activity.
 */
final class Audio324555MetadataDownloadCallback implements MetadataTask.DownloadListener {
	final Audio324555 owner;
	final AudioItem item;

	Audio324555MetadataDownloadCallback(Audio324555 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadata( TrackMetadata metadata ) {
		// Success passes the metadata on together with the item fixed at construction.
		Audio324555.showTrackInfo( owner, item, metadata );
	}

	@Override
	public final void onError( String html, int code ) {
		// Only codes -3 and -1 keep the html.
		if ( ( -3 != code ) && ( -1 != code ) ) {
			// Any code other than -3 and -1 returns here, so lastBadHtml keeps its earlier value.
			return;
		} else {
			// The html from any other code is dropped, leaving the earlier value in place.
			owner.lastBadHtml = html;
			return;
		}
	}
}
