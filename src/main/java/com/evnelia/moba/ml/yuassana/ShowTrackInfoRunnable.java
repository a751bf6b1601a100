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
    //Set up dialog and clear the task
    audio.removeDialog(3);
    audio.trackInfoItem = null;
    // The task is cleared before the fields are filled in here, unlike in
    // TrackInfoLoadedCallback.
    audio.trackInfoTask = null;
    // Set up dialog fields, but with no track information
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.trackInfoScrollY = 0;
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
