/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string, using audio as
 * the context.
 */
package com.evnelia.moba.ml.yuassana;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
  final Audio318248 audio;
  UnableToGetTrackInfoRunnable(Audio318248 audio_) {
    audio = audio_;
  }
  @Override
  public final void run() {
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
