/*
 * Runnable that closes dialog 3 on the given Audio320857 activity and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.evnelia.moba.ml.yuassana;

import android.widget.Toast;

final class Audio320857UnableToGetTrackInfoRunnable
    implements Runnable
{

    Audio320857UnableToGetTrackInfoRunnable(Audio320857 audio)
    {
        this.activity = audio;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    
    private final Audio320857 activity;
}
