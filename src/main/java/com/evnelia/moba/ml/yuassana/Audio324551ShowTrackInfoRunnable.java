/*
 * Closes dialog 3, clears the pending item and info task, fills the activity's track-info fields
 * from the item alone, then opens dialog 2.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio324551ShowTrackInfoRunnable implements Runnable {
    final Audio324551 outer;

    Audio324551ShowTrackInfoRunnable(Audio324551 activity, AudioItem item) { outer = activity; this.item = item; }

    @Override
    public final void run()
    {
        outer.removeDialog(3);

        Audio324551.clearPendingItem(outer);
        Audio324551.clearInfoTask(outer);

        outer.trackInfoTitle = item.title;
        // These fields are blanked so values left from an earlier track do not carry into this
        // display.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";

        outer.trackInfoDescription = item.description;

        Audio324551.resetTrackInfoScrollY(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final AudioItem item;
}
