/*
 * Fills the track-info fields for one item, then removes dialog 3 and shows dialog 2. Title and
 * description always come from the item. Artist, album and year come from info, or are empty when
 * info is null, and trackInfoTask is cleared last.
 */
package com.evnelia.moba.ml.yuassana;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
  final Audio318248 audio;
  final AudioItem item;
  TrackInfoLoadedCallback(Audio318248 audio_, AudioItem item_) {
    audio = audio_;
    item = item_;
  }
  @Override
  public final void onTrackInfo(TrackInfo info) {
    audio.removeDialog(3);
    audio.trackInfoItem = null;
    audio.trackInfoTitle = item.title;
    if (info != null) {
      audio.trackInfoArtist = info.artist;
      audio.trackInfoAlbum = info.album;
      audio.trackInfoYear = info.year;
    } else {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.trackInfoScrollY = 0;
    audio.showingTrackInfo = true;
    audio.trackInfoTask = null;
    audio.showDialog(2);
  }
}
