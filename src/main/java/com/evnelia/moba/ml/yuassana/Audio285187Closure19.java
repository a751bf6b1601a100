package com.evnelia.moba.ml.yuassana;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports with a long toast that track info could not be fetched.
 */
final class Audio285187Closure19
    implements Runnable {

    final com.evnelia.moba.ml.yuassana.Audio285187 this$0;

    Audio285187Closure19(Audio285187 obj) {
        this$0 = obj;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
