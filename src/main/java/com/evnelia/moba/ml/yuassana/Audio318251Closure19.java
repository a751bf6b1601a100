package com.evnelia.moba.ml.yuassana;

import android.widget.Toast;

final class Audio318251Closure19
    implements Runnable
{

    Audio318251Closure19(Audio318251 activity)
    {
        owner = activity;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio318251 owner;
}
