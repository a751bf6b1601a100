/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.evnelia.moba.ml.yuassana;

import android.widget.Toast;

final class Audio325136UnableToGetTrackInfoRunnable implements Runnable {
	final Audio325136 audio;

	Audio325136UnableToGetTrackInfoRunnable(Audio325136 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		// The activity itself is the Context for the toast.
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
