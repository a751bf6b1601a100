/*
 * Runnable for the UI thread that removes dialog 3 from the activity it holds and then shows a
 * long toast saying track info could not be fetched.
 */
package com.evnelia.moba.ml.yuassana;

import android.widget.Toast;

final class Audio320820UnableToGetTrackInfoRunnable implements Runnable {
	final Audio320820 activity;

	Audio320820UnableToGetTrackInfoRunnable(final Audio320820 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
