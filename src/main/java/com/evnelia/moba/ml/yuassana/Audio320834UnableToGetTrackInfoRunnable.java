/*
 * Handles a failed track-info lookup on Audio320834: it closes dialog 3 and shows a long toast
 * saying the info could not be got.
 */
package com.evnelia.moba.ml.yuassana;

import android.widget.Toast;

final class Audio320834UnableToGetTrackInfoRunnable
  implements Runnable
{
  final Audio320834 audio;

  Audio320834UnableToGetTrackInfoRunnable(Audio320834 audio)
  {
    this.audio = audio;
  }
  
  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
