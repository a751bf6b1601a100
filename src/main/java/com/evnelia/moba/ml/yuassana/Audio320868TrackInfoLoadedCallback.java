/*
 * Callback for a finished track info lookup on one item. It closes dialog 3, clears the pending
 * item and fills the activity's trackInfo fields: title and description come from the item,
 * artist, album and year from the result. It then resets the scroll offset, sets showingTrackInfo,
 * drops the task and opens dialog 2.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio320868TrackInfoLoadedCallback implements TrackInfoCallback {

	final Audio320868 audio;
	final AudioItem item;

	Audio320868TrackInfoLoadedCallback( Audio320868 audio, AudioItem item ) {

		this.audio = audio;
		this.item = item;
	}

	// ----------------------------------------------------------------------------------------

	@Override
	public final void onTrackInfo( TrackInfo info ) {

		audio.removeDialog( 3 );

		audio.pendingTrackItem = null;

		audio.trackInfoTitle = item.title;
		// With no result, artist, album and year are set to empty strings, so values from an
		// earlier track do not remain.
		if ( info != null ) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		audio.trackInfoScrollY = 0;

		audio.showingTrackInfo = true;
		audio.trackInfoTask = null;

		audio.showDialog( 2 );
	}
}
