package com.evnelia.moba.ml.yuassana;

import android.widget.Toast;

final class Audio324085Closure19 implements Runnable {
	final Audio324085 owner;

	Audio324085Closure19(Audio324085 audio324085) {
		owner = audio324085;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
