/*
 * Closes Audio324553's dialog 3 and shows a long toast with the unable_to_get_track_info text.
 */
package com.evnelia.moba.ml.yuassana;

import android.widget.Toast;

final class Audio324553UnableToGetTrackInfoRunnable implements Runnable {
	final Audio324553 owner;
	
	Audio324553UnableToGetTrackInfoRunnable(Audio324553 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
