/*
 * Opens dialog 2 for an item without looked-up details, after closing dialog 3 and clearing
 * pendingTrack and infoTask.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio318254ShowTrackInfoRunnable implements Runnable {
    final Audio318254 owner;
    final AudioItem item;
    
    Audio318254ShowTrackInfoRunnable(Audio318254 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.pendingTrack = null;
        owner.infoTask = null;
        owner.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast become empty strings rather than null.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
