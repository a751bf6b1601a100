package com.evnelia.moba.ml.yuassana;

/**
 * Shows the track info dialog at once with only the title and description. The other fields stay
 * empty until loaded.
 */
final class ShowTrackInfoRunnable implements Runnable {
  final Audio318248 audio;
  final AudioItem item;
  ShowTrackInfoRunnable(Audio318248 audio_, AudioItem item_) {
    audio = audio_;
    item = item_;
  }
  @Override
  public final void run() {
    //Set up dialog and start timer
    audio.removeDialog(3);
    audio.setTheme();
    // The timer is started before the fields are filled in here, unlike in
    // TrackInfoLoadedCallback.
    audio.startTrackInfoTask();
    // Set up dialog fields, but with no track information
    audio.trackInfoTitle = item.c;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.d;
    audio.updateTrackInfoLabels();
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
