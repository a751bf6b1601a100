package com.evnelia.moba.ml.yuassana;

import android.widget.Toast;

/**
 * Runnable for the failure case; leaves all track fields as they were.
 */
final class Audio324091UnableToGetTrackInfoRunnable implements Runnable
{
    final Audio324091 audio;

    Audio324091UnableToGetTrackInfoRunnable(Audio324091 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // Removes dialog 3 and shows the failure message in a toast.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
