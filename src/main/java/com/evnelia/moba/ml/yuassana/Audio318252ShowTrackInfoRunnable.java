/*
 * Opens dialog 2 for an item without looked-up details: it closes dialog 3, clears
 * pendingTrackItem and pendingTask, and sets the track info fields from the item.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio318252ShowTrackInfoRunnable implements Runnable {
    final Audio318252 owner;
    final AudioItem item;

    Audio318252ShowTrackInfoRunnable(Audio318252 activity, AudioItem audio) {
        this.owner = activity;
        this.item = audio;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.pendingTrackItem = null;
        this.owner.pendingTask = null;
        this.owner.trackInfoTitle = this.item.title;
        // Artist, album, year and shoutcast get empty strings rather than null.
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }

}
