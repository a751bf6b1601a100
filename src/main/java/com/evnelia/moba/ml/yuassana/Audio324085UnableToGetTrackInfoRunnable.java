/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched, leaving every
 * track field as it was.
 */
package com.evnelia.moba.ml.yuassana;

import android.widget.Toast;

final class Audio324085UnableToGetTrackInfoRunnable implements Runnable {
	final Audio324085 owner;

	Audio324085UnableToGetTrackInfoRunnable(Audio324085 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
