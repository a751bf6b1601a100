/*
 * Fills the owner's track-info fields from one item plus a lookup result, clears the pending
 * lookup state, and swaps dialog 3 for dialog 2.
 */
package com.evnelia.moba.ml.yuassana;

final class ItemInfoListener implements TrackInfoCallback {
  final Audio320049 owner;
  final AudioItem item;

  ItemInfoListener(Audio320049 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo tInfo) {
    owner.removeDialog(3);
    Audio320049.clearPendingTrackInfoItem(owner);
    owner.trackInfoTitle = item.title;
    // A null result still opens the dialog, with artist, album and year blanked to empty strings.
    if (tInfo != null) {
      owner.trackInfoArtist = tInfo.artist;
      owner.trackInfoAlbum = tInfo.album;
      owner.trackInfoYear = tInfo.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    // Title and description always come from the item, not the lookup.
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    Audio320049.resetTrackInfoScrollY(owner);
    owner.showingTrackInfo = true;
    Audio320049.clearTrackInfoTask(owner);
    owner.showDialog(2);
  }

}
