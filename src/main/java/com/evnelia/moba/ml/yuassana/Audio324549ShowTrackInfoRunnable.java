/*
 * Opens the info dialog of an Audio324549 for an item without fetched details. It removes dialog
 * 3, clears the activity's pending item and task, and fills the track info fields with just the
 * item's title and description. It then resets the scroll offset and sets showingTrackInfo before
 * showing dialog 2.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio324549ShowTrackInfoRunnable implements Runnable
{
  final Audio324549 activity;
  private final AudioItem item;
  
  Audio324549ShowTrackInfoRunnable(Audio324549 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Audio324549.clearPendingTrackInfoItem(this.activity);
    Audio324549.clearTrackInfoTask(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio324549.resetTrackInfoScrollY(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
