/*
 * Turns a finished track info lookup into Audio325123's dialog 2, taking title and description
 * from the stored item and artist, album and year from the lookup.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio325123TrackInfoLoadedCallback implements TrackInfoCallback {

    // Instance creation

    Audio325123TrackInfoLoadedCallback(final Audio325123 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    // Operations from TrackInfoCallback

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

        // Success, so now clean up

        outer.removeDialog(3);
        Audio325123.clearPendingItem(outer);

        // Set properties for the success dialog

        outer.trackTitle = item.title;
        // A null trackInfo still opens the dialog; artist, album and year then become empty
        // strings.
        if (trackInfo != null) {
            outer.trackArtist = trackInfo.artist;
            outer.trackAlbum  = trackInfo.album;
            outer.trackYear   = trackInfo.year;
        } else {
            outer.trackArtist = "";
            outer.trackAlbum  = "";
            outer.trackYear   = "";
        }
        // Shoutcast is always blank here, whatever trackInfo holds.
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        Audio325123.resetTrackInfoScrollY(outer);
        outer.showingTrackInfo = true;

        // Show the success dialog
        
        Audio325123.clearPendingTask(outer);
        outer.showDialog(2);
    }

    // Private state

    private final Audio325123 outer;
    private final AudioItem item;
    
}
