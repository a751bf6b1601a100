/*
 * Receives the result of a MetadataTask for one AudioItem, passing metadata on to
 * Audio320868.showTrackInfo together with the screen and item bound at construction.
 */
package com.evnelia.moba.ml.yuassana;

final class TrackLoadListener implements MetadataTask.DownloadListener {

	final Audio320868 audio;
	final AudioItem item;

	TrackLoadListener( Audio320868 audio, AudioItem item ) {

		this.audio = audio;
		this.item = item;
	}

	// ----------------------------------------------------------------------------------------

	@Override
	public final void onMetadata( TrackMetadata metadata ) {

		Audio320868.showTrackInfo( audio, item, metadata );
	}

	// ----------------------------------------------------------------------------------------

	@Override
	public final void onError( String response, int code ) {

		// Only the responses for codes -3 and -1 are kept
		if ( code != -3 && code != -1 ) {
			// For any other code, the lastHtml field keeps whatever it held before.
			return;
		}
		audio.lastHtml = response;
	}
}
