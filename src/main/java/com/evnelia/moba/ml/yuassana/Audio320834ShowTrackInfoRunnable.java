package com.evnelia.moba.ml.yuassana;

/**
 * Opens the info dialog with only the item's title and description. Artist, album, year and stream
 * fields are blanked so values from an earlier item cannot leak into this one.
 */
final class Audio320834ShowTrackInfoRunnable
  implements Runnable
{
  final Audio320834 audio;
  final AudioItem item;

  Audio320834ShowTrackInfoRunnable(Audio320834 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    this.audio.pendingInfoItem = null;
    // Unlike the info callback, the task is cleared here before the fields are set instead of
    // after the scroll reset.
    this.audio.trackInfoTask = null;
    this.audio.trackTitle = this.item.title;
    this.audio.trackArtist = "";
    this.audio.trackAlbum = "";
    this.audio.trackYear = "";
    this.audio.trackShoutcast = "";
    this.audio.trackDescription = this.item.description;
    this.audio.trackInfoScrollY = 0;
    this.audio.trackInfoShown = true;
    this.audio.showDialog(2);
  }
}
