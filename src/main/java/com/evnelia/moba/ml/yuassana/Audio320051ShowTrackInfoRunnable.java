package com.evnelia.moba.ml.yuassana;

/**
 * A class used to present track information to the user.
 *
 * Removes the loading dialog, fills the track info fields from the item alone, leaving the
 * remaining fields empty, then shows the track info dialog.
 */
final class Audio320051ShowTrackInfoRunnable implements Runnable {
	final Audio320051 audio;
	final AudioItem item;

	Audio320051ShowTrackInfoRunnable(Audio320051 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	/**
	 * Remove the loading dialog, set the track info fields and show the track info dialog.
	 */
	@Override
	public final void run() {
		// removeDialog dismisses the dialog and also forgets it, so the next showDialog for that
		// id builds a fresh one.
		audio.removeDialog(3);

		// Unlike the result callback, both helpers run before the fields are set.
		Audio320051.clearPendingTrackItem(audio);
		Audio320051.clearTrackInfoTask(audio);

		// only the title and description are known from the item; the remaining fields
		// are left empty
		audio.trackInfoTitle = item.title;
		// Cleared explicitly so stale values from an earlier track are not shown.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		// The description starts at the top rather than at an offset saved for an earlier track.
		Audio320051.resetTrackInfoScrollY(audio);
		// Set before showDialog, so the flag is already true when the dialog is prepared.
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
