package com.evnelia.moba.ml.yuassana;

/**
 * Forwards download results for one item back to its owning activity.
 */
final class Audio324555Closure16 implements MetadataTask.DownloadListener2 {
	final Audio324555 owner;
	final AudioItem item;

	Audio324555Closure16(Audio324555 audio324555, AudioItem audioitem) {
		owner = audio324555;
		item = audioitem;
	}

	@Override
	public final void onMetadata( TrackMetadata trackmetadata ) {
		Audio324555.access$3300( owner, item, trackmetadata );
	}

	@Override
	public final void onError( String filename, int button ) {
		// Only the neutral (-3) and positive (-1) buttons keep the filename.
		if ( ( -3 != button ) && ( -1 != button ) ) {
			return;
		} else {
			// The filename from any other button is dropped, leaving the earlier value in place.
			owner.lastBadHtml = filename;
			return;
		}
	}
}
