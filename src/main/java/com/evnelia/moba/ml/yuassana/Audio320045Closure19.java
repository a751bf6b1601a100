package com.evnelia.moba.ml.yuassana;

import android.widget.Toast;

final class Audio320045Closure19 implements Runnable {

	Audio320045Closure19(Audio320045 audio320045) {
		this.owner = audio320045;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		// The duration argument 1 is Toast.LENGTH_LONG.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio320045 owner;
}
