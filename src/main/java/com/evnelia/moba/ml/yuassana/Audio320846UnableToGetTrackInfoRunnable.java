package com.evnelia.moba.ml.yuassana;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and shows a long toast; no track-info fields change.
 */
final class Audio320846UnableToGetTrackInfoRunnable implements Runnable {
   final Audio320846 audio;

   Audio320846UnableToGetTrackInfoRunnable(Audio320846 audio) {
      this.audio = audio;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      // Dialog 3 is removed first so the toast is not hidden behind it.
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
