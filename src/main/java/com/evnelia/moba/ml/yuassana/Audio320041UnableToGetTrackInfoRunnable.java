/*
 * When run, removes dialog 3 from Audio320041 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.evnelia.moba.ml.yuassana;

import android.widget.Toast;

final class Audio320041UnableToGetTrackInfoRunnable implements Runnable {

	final Audio320041 audio;

	Audio320041UnableToGetTrackInfoRunnable(Audio320041 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
