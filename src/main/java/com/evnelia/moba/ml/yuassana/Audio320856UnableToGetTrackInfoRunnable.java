/*
 * Runnable that closes dialog 3 on the activity and shows a long toast saying the track info could
 * not be retrieved.
 */
package com.evnelia.moba.ml.yuassana;

import android.widget.Toast;

final class Audio320856UnableToGetTrackInfoRunnable implements Runnable {
	final Audio320856 outer;

	Audio320856UnableToGetTrackInfoRunnable(Audio320856 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
  	Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
