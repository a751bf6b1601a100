/*
 * Removes dialog 3 from the activity and shows a long toast with the unable_to_get_track_info
 * string, leaving every track field unchanged.
 */
package com.evnelia.moba.ml.yuassana;

import android.widget.Toast;

final class Audio320068UnableToGetTrackInfoRunnable implements Runnable {

	final Audio320068 activity;

	Audio320068UnableToGetTrackInfoRunnable(Audio320068 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
