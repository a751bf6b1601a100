/*
 * Closes dialog 3 and shows a long toast that track info could not be fetched, changing no track
 * field.
 */
package com.evnelia.moba.ml.yuassana;

import android.widget.Toast;

final class Audio324525UnableToGetTrackInfoRunnable implements Runnable
{
	final Audio324525 owner;

	Audio324525UnableToGetTrackInfoRunnable(Audio324525 audio)
	{
		owner = audio;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
