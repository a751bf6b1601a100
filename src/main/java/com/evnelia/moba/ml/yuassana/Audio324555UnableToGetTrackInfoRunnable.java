/*
 * Closes Audio324555's dialog 3 and shows a long toast with the unable_to_get_track_info text.
 */
package com.evnelia.moba.ml.yuassana;

import android.widget.Toast;

final class Audio324555UnableToGetTrackInfoRunnable implements Runnable {
	final Audio324555 owner;

	Audio324555UnableToGetTrackInfoRunnable(Audio324555 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog( 3 );
		Toast t = Toast.makeText( owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG );
		t.show();
	}
}
