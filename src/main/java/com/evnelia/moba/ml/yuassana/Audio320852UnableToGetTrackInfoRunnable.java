/*
 * Runnable for a failed lookup on Audio320852: it removes dialog 3 and shows the
 * unable_to_get_track_info string as a long toast on the outer object.
 */
package com.evnelia.moba.ml.yuassana;

import android.widget.Toast;

final class Audio320852UnableToGetTrackInfoRunnable implements Runnable {
    
    final Audio320852 outer;
    
    Audio320852UnableToGetTrackInfoRunnable(Audio320852 audio) {
        this.outer = audio;
    }
    
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
