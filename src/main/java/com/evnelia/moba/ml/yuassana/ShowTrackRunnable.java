/*
 * Fills the track-info fields of Audio320868 from one AudioItem and opens dialog 2, after closing
 * dialog 3.
 */
package com.evnelia.moba.ml.yuassana;

final class ShowTrackRunnable implements Runnable {

	final Audio320868 audio;
	final AudioItem item;

	ShowTrackRunnable( Audio320868 audio, AudioItem item ) {

		this.audio = audio;
		this.item = item;
	}

	// ----------------------------------------------------------------------------------------

	@Override
	public final void run() {

		audio.removeDialog( 3 );

		// Clearing the pending item and task marks the track request as finished.
		audio.pendingTrackItem = null;
		audio.trackInfoTask = null;
		audio.trackInfoTitle = item.title;
		// Only the item's title and description are known here, so the other tag fields are set to
		// empty strings.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		// The scroll position is reset so the new info starts at the top.
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog( 2 );
	}
}
