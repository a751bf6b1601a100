/*
 * Opens the track-info dialog for an item with no lookup data. Artist, album, year and shoutcast
 * are blanked, and only the item's own title and description are shown.
 */
package com.evnelia.moba.ml.yuassana;

final class ResetDialogTask implements Runnable {
  final Audio320049 owner;
  final AudioItem item;

  ResetDialogTask(Audio320049 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    Audio320049.clearPendingTrackInfoItem(owner);
    // Pending lookup state is cleared before dialog 2 opens.
    Audio320049.clearTrackInfoTask(owner);
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    Audio320049.resetTrackInfoScrollY(owner);
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }

}
