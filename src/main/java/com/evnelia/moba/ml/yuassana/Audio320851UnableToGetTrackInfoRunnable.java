package com.evnelia.moba.ml.yuassana;

import android.widget.Toast;

/**
 * Failure path; no track-info fields or pending references change here.
 */
final class Audio320851UnableToGetTrackInfoRunnable
    implements java.lang.Runnable
{
    final Audio320851 owner;

    Audio320851UnableToGetTrackInfoRunnable (final Audio320851 aowner) {
        this.owner = aowner;
    }

    @Override
    public final void run () {
        // Closes dialog 3 and shows a long toast instead of the info dialog.
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
