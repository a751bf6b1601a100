/*
 * When run, removes dialog 3 from Audio320043 and shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.evnelia.moba.ml.yuassana;

import android.widget.Toast;

final class Audio320043UnableToGetTrackInfoRunnable implements Runnable {
  final Audio320043 owner;

  Audio320043UnableToGetTrackInfoRunnable(Audio320043 owner) {
    this.owner = owner;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
