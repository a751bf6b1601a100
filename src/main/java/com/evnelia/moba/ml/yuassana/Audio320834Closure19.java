package com.evnelia.moba.ml.yuassana;

import android.widget.Toast;

final class Audio320834Closure19
  implements Runnable
{
  final Audio320834 audio;

  Audio320834Closure19(Audio320834 paramAudio320834)
  {
    this.audio = paramAudio320834;
  }
  
  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
