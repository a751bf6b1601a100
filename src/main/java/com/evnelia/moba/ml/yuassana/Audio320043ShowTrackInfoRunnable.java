/*
 * When run, removes dialog 3 on Audio320043 and clears its track-info item and pending task. It
 * blanks artist, album, year and shoutcast, takes the title and description from the item, and
 * opens dialog 2.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio320043ShowTrackInfoRunnable implements Runnable {
  final Audio320043 owner;
  final AudioItem item;

  Audio320043ShowTrackInfoRunnable(Audio320043 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    Audio320043.clearTrackInfoItem(owner);
    Audio320043.clearPendingTask(owner);
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    Audio320043.resetTrackInfoScrollY(owner);
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
