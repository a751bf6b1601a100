package com.evnelia.moba.ml.yuassana;

/**
 * Fallback that shows the track dialog using only the item's title and description. The same steps
 * run as in TrackInfoLoadedCallback, except that the task is cleared before the fields are filled in.
 */
final class Audio320852ShowTrackInfoRunnable implements Runnable {
    
    final Audio320852 outer;
    
    final AudioItem item;
    
    Audio320852ShowTrackInfoRunnable(Audio320852 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.pendingItem = null;
        this.outer.trackInfoTask = null;
        this.outer.trackTitle = this.item.title;
        // Artist, album, year and shoutcast are blanked so no values from an earlier track remain.
        this.outer.trackArtist = "";
        this.outer.trackAlbum = "";
        this.outer.trackYear = "";
        this.outer.trackShoutcast = "";
        this.outer.trackDescription = this.item.description;
        // scrollY is reset so each track's dialog starts at 0 rather than at the last offset.
        this.outer.scrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
