package com.evnelia.moba.ml.yuassana;

import android.widget.Toast;

/**
 * Informs user that the track info could not be obtained.
 */
final class Audio324548UnableToGetTrackInfoRunnable implements Runnable
{
	/**
	 * Activity that owns dialog 3 and serves as the toast's context.
	 */
	final Audio324548 owner;

	Audio324548UnableToGetTrackInfoRunnable(Audio324548 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		// remove progress dialog
		owner.removeDialog(3);

		Toast.makeText(owner,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
