/*
 * Shows Audio325123's track info dialog with only the item's title and description, every other
 * track field set to an empty string.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio325123ShowTrackInfoRunnable implements Runnable {

    // Instance creation

    Audio325123ShowTrackInfoRunnable(final Audio325123 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    // Operations from Runnable

    @Override
    public final void run() {
        // Close the progress dialog
        outer.removeDialog(3);
        Audio325123.clearPendingItem(outer);
        // Both the pending item and task are dropped before any field is written, unlike
        // Audio325123TrackInfoLoadedCallback, which clears the task last.
        Audio325123.clearPendingTask(outer);
        // Set up and display track info dialog
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum  = "";
        outer.trackYear   = "";
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        Audio325123.resetTrackInfoScrollY(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    } 

    // Private state

    private final Audio325123 outer;
    private final AudioItem item;
    
}
