/*
 * Receives track info for one item and shows it in an Audio324549. It removes dialog 3, clears the
 * pending item, and copies artist, album and year from the result next to the item's title and
 * description. It then resets the scroll offset, clears the task and opens dialog 2.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio324549TrackInfoLoadedCallback implements TrackInfoCallback
{
  final Audio324549 activity;
  private final AudioItem item;
  
  Audio324549TrackInfoLoadedCallback(Audio324549 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.activity.removeDialog(3);
    Audio324549.clearPendingTrackInfoItem(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    // A null result still opens the dialog, with artist, album and year left blank.
    if (trackInfo != null)
    {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio324549.resetTrackInfoScrollY(this.activity);
    this.activity.showingTrackInfo = true;
    Audio324549.clearTrackInfoTask(this.activity);
    this.activity.showDialog(2);
  }
}
