package com.evnelia.moba.ml.yuassana;

import android.widget.Toast;

final class AudioInfoErrorTask
	implements Runnable
{

	AudioInfoErrorTask(Audio324559 audio)
	{
		owner = audio;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio324559 owner;
}
