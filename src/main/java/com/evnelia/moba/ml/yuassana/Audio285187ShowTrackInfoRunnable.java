/*
 * Opens dialog 2 for an item without looked-up details: it closes dialog 3, clears the owner's
 * pending item and task, and fills the track info fields from the item alone.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio285187ShowTrackInfoRunnable
    implements Runnable {

    final Audio285187 owner;
    final AudioItem item;

    Audio285187ShowTrackInfoRunnable(Audio285187 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.gettingTrackInfoItem = null;
        owner.trackInfoTask = null;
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
