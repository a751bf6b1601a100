/*
 * Runnable for a failed track info lookup: it closes dialog 3 and shows the
 * unable_to_get_track_info message as a long toast.
 */
package com.evnelia.moba.ml.yuassana;

import android.widget.Toast;

final class Audio320848UnableToGetTrackInfoRunnable
implements Runnable
{

	Audio320848UnableToGetTrackInfoRunnable(Audio320848 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio320848 owner;
}
