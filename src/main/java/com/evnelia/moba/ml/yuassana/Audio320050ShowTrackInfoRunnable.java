/*
 * Fallback for Audio320050 that closes dialog 3, clears the pending track item and info task, then
 * opens dialog 2 with the title and description from the item and every other info field empty.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio320050ShowTrackInfoRunnable implements Runnable {
    final Audio320050 outer;
    final AudioItem item;

    Audio320050ShowTrackInfoRunnable(Audio320050 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio320050.clearPendingTrackItem(outer);
        Audio320050.clearTrackInfoTask(outer);
        outer.trackInfoTitle = item.title;
        // Empty strings are used rather than null, so no field keeps a value from a previous item.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio320050.resetTrackInfoScrollY(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
