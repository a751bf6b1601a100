/*
 * Closes dialog 3 on the given Audio320830 activity, then shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.evnelia.moba.ml.yuassana;

import android.widget.Toast;

final class Audio320830UnableToGetTrackInfoRunnable implements Runnable {
	final Audio320830 activity;

	Audio320830UnableToGetTrackInfoRunnable(Audio320830 activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.removeDialog(3);

		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
