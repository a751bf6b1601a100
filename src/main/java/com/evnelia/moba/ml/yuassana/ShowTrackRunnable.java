package com.evnelia.moba.ml.yuassana;

/**
 * Shows the info dialog with only the item's own title and description, leaving the other fields
 * empty.
 */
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

		// Dialog 3 is removed first so it is not left open behind dialog 2.
		audio.removeDialog( 3 );

		Audio320868.access$5300( audio );
		Audio320868.access$5500( audio );
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		Audio320868.access$5100( audio );
		audio.showingTrackInfo = true;
		audio.showDialog( 2 );
	}
}
