/*
 * Turns a track-info lookup for one AudioItem into the Audio320834 track-info dialog: it closes
 * dialog 3, clears pendingInfoItem, fills the track fields from the item and the result, and opens
 * dialog 2.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio320834TrackInfoLoadedCallback
  implements TrackInfoCallback
{
  final Audio320834 audio;
  final AudioItem item;

  Audio320834TrackInfoLoadedCallback(Audio320834 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.audio.removeDialog(3);
    this.audio.pendingInfoItem = null;
    this.audio.trackTitle = this.item.title;
    // A null result still opens the dialog, with artist, album and year left empty.
    if (info != null)
    {
      this.audio.trackArtist = info.artist;
      this.audio.trackAlbum = info.album;
      this.audio.trackYear = info.year;
    }
    else
    {
      this.audio.trackArtist = "";
      this.audio.trackAlbum = "";
      this.audio.trackYear = "";
    }
    this.audio.trackShoutcast = "";
    this.audio.trackDescription = this.item.description;
    this.audio.trackInfoScrollY = 0;
    this.audio.trackInfoShown = true;
    this.audio.trackInfoTask = null;
    this.audio.showDialog(2);
  }
}
