package com.evnelia.moba.ml.yuassana;

/**
 * A class used to present track information results to the user.
 *
 * Removes the loading dialog, fills the track info fields from the item and the received
 * track info (empty if none was received), then shows the track info dialog.
 */
final class Audio320051TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio320051 audio;
	final AudioItem item;

	Audio320051TrackInfoLoadedCallback(Audio320051 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	/**
	 * Receives null when no track info was obtained. The dialog still opens, with the title and
	 * description taken from the item.
	 */
	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dismissed first so the info dialog never appears on top of it.
		audio.removeDialog(3);
		Audio320051.clearPendingTrackItem(audio);
		audio.trackInfoTitle = item.title;
		// With a null result, the artist, album and year are set to empty strings, so the dialog
		// never shows values left over from an earlier track.
		if (info != null) {
			// Fields of a non-null result are used as given, including null or empty ones.
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// Results of this kind carry no stream statistics, so the stream section is always empty
		// on this path.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio320051.resetTrackInfoScrollY(audio);
		audio.showingTrackInfo = true;
		Audio320051.clearTrackInfoTask(audio);
		// Shown only after every field is set, so the dialog reads complete values.
		audio.showDialog(2);
	}
}
