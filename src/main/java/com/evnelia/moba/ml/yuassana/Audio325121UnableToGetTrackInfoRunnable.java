/*
 * Removes dialog 3 from Audio325121 and then shows the unable_to_get_track_info string as a long
 * toast.
 */
package com.evnelia.moba.ml.yuassana;

import android.widget.Toast;

	final class Audio325121UnableToGetTrackInfoRunnable implements Runnable {
		final Audio325121 activity;
		
		Audio325121UnableToGetTrackInfoRunnable(Audio325121 instance) {
			activity = instance;
		}
		
		@Override
		public final void run() {
			activity.removeDialog(3);
	        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
