/*
 * Closes dialog 3, as the track-info callback also does, and shows a long toast saying the track
 * info could not be got.
 */
package com.evnelia.moba.ml.yuassana;

import android.widget.Toast;

final class Audio325140UnableToGetTrackInfoRunnable implements Runnable {
	final Audio325140 activity;
	
	Audio325140UnableToGetTrackInfoRunnable(Audio325140 activity) {
		this.activity = activity;		
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
