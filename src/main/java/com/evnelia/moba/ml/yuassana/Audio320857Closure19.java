package com.evnelia.moba.ml.yuassana;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast when track info could not be fetched.
 */
final class Audio320857Closure19
    implements Runnable
{

    Audio320857Closure19(Audio320857 audio)
    {
        this.activity = audio;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // The 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
    
    private final Audio320857 activity;
}
