/*
 * Closes dialog 3 and shows a long toast on the owner saying that the track info could not be
 * fetched.
 */
package com.evnelia.moba.ml.yuassana;

import android.widget.Toast;

final class Audio318251UnableToGetTrackInfoRunnable
    implements Runnable
{

    Audio318251UnableToGetTrackInfoRunnable(Audio318251 activity)
    {
        owner = activity;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio318251 owner;
}
