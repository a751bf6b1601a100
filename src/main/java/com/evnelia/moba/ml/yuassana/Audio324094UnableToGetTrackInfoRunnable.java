/*
 * Closes dialog 3 and shows a long toast that track info could not be fetched, leaving every track
 * field untouched.
 */
package com.evnelia.moba.ml.yuassana;

import android.widget.Toast;

final class Audio324094UnableToGetTrackInfoRunnable implements Runnable {
	final Audio324094 outer;
	Audio324094UnableToGetTrackInfoRunnable(Audio324094 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
