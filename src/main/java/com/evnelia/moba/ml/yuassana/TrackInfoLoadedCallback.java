package com.evnelia.moba.ml.yuassana;

/**
 * Shows the track info dialog once track info arrives. A null info shows empty artist, album and
 * year.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {
  final Audio318248 audio;
  final AudioItem item;
  TrackInfoLoadedCallback(Audio318248 audio_, AudioItem item_) {
    audio = audio_;
    item = item_;
  }
  @Override
  public final void onTrackInfoLoaded(TrackInfo info) {
    // Dialog 3 is taken down before dialog 2 is shown, and the labels are set before the dialog
    // appears.
    audio.removeDialog(3);
    audio.setTheme();
    audio.trackInfoTitle = item.c;
    if (info != null) {
      audio.trackInfoArtist = info.c;
      audio.trackInfoAlbum = info.d;
      audio.trackInfoYear = info.e;
    } else {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.d;
    audio.updateTrackInfoLabels();
    audio.showingTrackInfo = true;
    audio.startTrackInfoTask();
    audio.showDialog(2);
  }
}
