/*
 * Runnable that removes dialog 3 and clears gettingTrackInfoItem and trackInfoTask. It then fills
 * the track info fields from the item's title and description, leaves the rest empty and opens
 * dialog 2.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio320853ShowTrackInfoRunnable implements Runnable {
    final Audio320853 outer;
    final AudioItem item;

    Audio320853ShowTrackInfoRunnable(Audio320853 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.gettingTrackInfoItem = null;
        outer.trackInfoTask = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // The scroll offset is reset, so each new track's info starts unscrolled.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
