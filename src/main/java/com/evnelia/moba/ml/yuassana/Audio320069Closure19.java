package com.evnelia.moba.ml.yuassana;

import android.widget.Toast;

final class Audio320069Closure19 implements Runnable {
    final Audio320069 owner;

    Audio320069Closure19(Audio320069 audio320069) {
        this.owner = audio320069;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
