package com.evnelia.moba.ml.yuassana;

import android.widget.Toast;

/**
 * Failure path. It only closes the progress dialog and shows a toast, leaving the track fields
 * unchanged.
 */
final class Audio325123UnableToGetTrackInfoRunnable implements Runnable {

    // Instance creation

    Audio325123UnableToGetTrackInfoRunnable(final Audio325123 outer) {
        // Only the activity is kept, because reporting the failure needs no item.
        this.outer = outer;
    }

    // Operations from Runnable

    @Override
    public final void run() {

        // Clean up after failure

        outer.removeDialog(3);

        // Show a toast message

        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    } 

    // Private state

    private final Audio325123 outer;
    
}
