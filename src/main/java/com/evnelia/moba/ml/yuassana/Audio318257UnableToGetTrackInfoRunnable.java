/*
 * Closes dialog 3 and shows a long toast on the owner saying that the track info could not be
 * fetched.
 */
package com.evnelia.moba.ml.yuassana;

import android.widget.Toast;

final class Audio318257UnableToGetTrackInfoRunnable implements Runnable {
	
	final Audio318257 owner;
	
	Audio318257UnableToGetTrackInfoRunnable(Audio318257 audio) {
		this.owner = audio;
	}
	
	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner,R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show();
	}
}
