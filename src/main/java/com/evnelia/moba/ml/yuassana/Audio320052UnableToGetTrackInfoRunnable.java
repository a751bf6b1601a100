/*
 * Removes dialog 3 from the owner and shows a long toast with the unable_to_get_track_info string,
 * leaving every track field unchanged.
 */
package com.evnelia.moba.ml.yuassana;

import android.widget.Toast;

final class Audio320052UnableToGetTrackInfoRunnable implements Runnable {
	final Audio320052 owner;
	
	Audio320052UnableToGetTrackInfoRunnable(final Audio320052 owner) {
		super();
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();		
	}	
}
