/*
 * Removes dialog 3 from Audio325122, then shows the unable_to_get_track_info message as a long
 * toast.
 */
package com.evnelia.moba.ml.yuassana;

import android.widget.Toast;

final class Audio325122UnableToGetTrackInfoRunnable implements Runnable {
		final Audio325122 activity;
		
		Audio325122UnableToGetTrackInfoRunnable(Audio325122 activity) {
			super();
			this.activity = activity;
		}
		
		@Override
		public final void run() {
			this.activity.removeDialog(3);
			Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
