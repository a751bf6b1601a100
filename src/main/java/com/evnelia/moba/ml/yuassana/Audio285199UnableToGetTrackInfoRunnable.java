/*
 * Closes dialog 3 and shows a long toast on the owner saying that the track info could not be
 * fetched.
 */
package com.evnelia.moba.ml.yuassana;

import android.widget.Toast;

final class Audio285199UnableToGetTrackInfoRunnable implements Runnable {
	final Audio285199 outer;

	Audio285199UnableToGetTrackInfoRunnable(Audio285199 audio) {
		this.outer = audio;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
