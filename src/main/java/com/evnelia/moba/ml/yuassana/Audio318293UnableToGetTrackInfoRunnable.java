/*
 * When run, dismisses dialog 3 on the Audio318293 activity and shows a long toast saying the track
 * info could not be got.
 */
package com.evnelia.moba.ml.yuassana;

import android.widget.Toast;

final class Audio318293UnableToGetTrackInfoRunnable implements Runnable {
	Audio318293UnableToGetTrackInfoRunnable(Audio318293 activity) {
		outer = activity;
	}

	private final Audio318293 outer;

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
