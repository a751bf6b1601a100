package com.evnelia.moba.ml.yuassana;

import android.widget.Toast;

final class Audio324553Closure19 implements Runnable {
	final Audio324553 this$0;
	
	Audio324553Closure19(Audio324553 activity) {
		this$0 = activity;
	}

	@Override
	public final void run() {
		// After closing dialog 3, the user sees a long toast saying the track info could not be
		// fetched.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
