/*
 * When run, removes dialog 3 from Audio320045 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.evnelia.moba.ml.yuassana;

import android.widget.Toast;

final class Audio320045UnableToGetTrackInfoRunnable implements Runnable {

	Audio320045UnableToGetTrackInfoRunnable(Audio320045 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio320045 owner;
}
