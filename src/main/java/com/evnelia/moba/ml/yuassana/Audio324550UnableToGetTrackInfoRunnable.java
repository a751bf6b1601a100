/*
 * Removes dialog 3 from the owning Audio324550 and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.evnelia.moba.ml.yuassana;

import android.widget.Toast;

final class Audio324550UnableToGetTrackInfoRunnable implements Runnable
{
    final Audio324550 owner;
    
    Audio324550UnableToGetTrackInfoRunnable(final Audio324550 owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
