/*
 * Closes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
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
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio324559 owner;
}
