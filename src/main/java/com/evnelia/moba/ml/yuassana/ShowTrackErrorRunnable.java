/*
 * Closes dialog 3 on the given Audio320868 and shows a long toast saying the track info could not
 * be got.
 */
package com.evnelia.moba.ml.yuassana;

import android.widget.Toast;

final class ShowTrackErrorRunnable implements Runnable {

	final Audio320868 audio;

	ShowTrackErrorRunnable( Audio320868 audio ) {

		this.audio = audio;
	}

	// ----------------------------------------------------------------------------------------

	@Override
	public final void run() {

		// The dialog is removed before the toast appears.
		audio.removeDialog( 3 );
		Toast.makeText( audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}
}
