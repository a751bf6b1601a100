/*
 * Shows track info built from the item alone: it removes dialog 3, clears the pending item and
 * info task, sets the item's title and description, resets the scroll position and shows dialog 2.
 */
package com.evnelia.moba.ml.yuassana;

final class AudioActivityLoadRunnable implements Runnable {
    final Audio318262 activity;
    final AudioItem item;
    
    AudioActivityLoadRunnable(Audio318262 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        activity.removeDialog(3);
        
        Audio318262.clearPendingItem(activity);

        Audio318262.clearInfoTask(activity);

        activity.trackInfoTitle = item.title;
        // The item has no artist, album, year or shoutcast, so these are blanked and values left
        // by a previously shown item do not carry over.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        
        Audio318262.resetTrackInfoScrollY(activity);

        activity.showingTrackInfo = true;
        
        activity.showDialog(2);
    }
}
