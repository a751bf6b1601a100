/*
 * Completes a track-info lookup for one item on Audio320043. Dialog 3 is removed and the item
 * cleared first, then the fields are filled from the item and the result. The pending task is
 * cleared just before dialog 2 is shown.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio320043TrackInfoLoadedCallback implements TrackInfoCallback {
  final Audio320043 owner;
  final AudioItem item;

  Audio320043TrackInfoLoadedCallback(Audio320043 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    owner.removeDialog(3);
    Audio320043.clearTrackInfoItem(owner);
    owner.trackInfoTitle = item.title;
    // Without a result, the artist, album and year are set to empty strings.
    if (trackInfo != null) {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    Audio320043.resetTrackInfoScrollY(owner);
    owner.showingTrackInfo = true;
    Audio320043.clearPendingTask(owner);
    owner.showDialog(2);
  }
}
