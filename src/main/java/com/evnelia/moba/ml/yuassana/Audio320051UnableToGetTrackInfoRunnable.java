package com.evnelia.moba.ml.yuassana;

import android.widget.Toast;

/**
 * A class used to tell the user that the track information could not be retrieved.
 */
final class Audio320051UnableToGetTrackInfoRunnable implements Runnable {
	final Audio320051 audio;

	Audio320051UnableToGetTrackInfoRunnable(Audio320051 audio) {
		this.audio = audio;
	}

	/**
	 * Remove the loading dialog, and tell the user that the track information can't be
	 * retrieved
	 */
	@Override
	public final void run() {
		// Dismissed first so the toast is not left behind a loading dialog.
		audio.removeDialog(3);

		// The activity is the toast's context. No track info dialog is shown on this path.
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
