package com.evnelia.moba.ml.yuassana;

import android.widget.Toast;

/**
 * Failure path: it closes the progress dialog and tells the user the track info could not be
 * fetched.
 */
final class Audio285168UnableToGetTrackInfoRunnable implements Runnable {

	final Audio285168 outer;

	Audio285168UnableToGetTrackInfoRunnable(Audio285168 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		// Only dialog 3 is closed here. The pending item and task fields stay as they were.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
