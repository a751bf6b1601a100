/*
 * Removes dialog 3 from the owning Audio324549 and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.evnelia.moba.ml.yuassana;

import android.widget.Toast;

final class Audio324549UnableToGetTrackInfoRunnable implements Runnable
{
  final Audio324549 activity;
  
  Audio324549UnableToGetTrackInfoRunnable(Audio324549 activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
