/*
 * When run, removes dialog 3 from Audio320042 and shows a long toast saying the track info could
 * not be got.
 */
package com.evnelia.moba.ml.yuassana;

import android.widget.Toast;

final class Audio320042UnableToGetTrackInfoRunnable implements Runnable {
	private final Audio320042 owner;

	Audio320042UnableToGetTrackInfoRunnable(Audio320042 owner) {
		super();
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
