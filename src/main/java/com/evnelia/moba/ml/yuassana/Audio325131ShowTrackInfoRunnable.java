/*
 * Run as a Runnable, it closes dialog 3 and clears the owner's pending item and task. It then
 * fills the track info fields from the item alone, with artist, album, year and shoutcast left
 * empty, and opens dialog 2.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio325131ShowTrackInfoRunnable implements Runnable {
    final Audio325131 owner;
    final AudioItem item;

    Audio325131ShowTrackInfoRunnable(Audio325131 owner, AudioItem item) {
       this.owner = owner;
       this.item = item;
    }

    @Override
    public final void run() {
       this.owner.removeDialog(3);
       // stops blinking
       Audio325131.clearPendingTrackInfoItem(this.owner);
       // prepares the track info display
       Audio325131.clearTrackInfoTask(this.owner);
       this.owner.trackInfoTitle = this.item.title;
       this.owner.trackInfoArtist = "";
       this.owner.trackInfoAlbum = "";
       this.owner.trackInfoYear = "";
       this.owner.trackInfoShoutcast = "";
       this.owner.trackInfoDescription = this.item.description;
       // refreshes the track info display
       Audio325131.resetTrackInfoScrollY(this.owner);
       // The flag is set before showDialog(2), so it already holds while the dialog is up.
       this.owner.showingTrackInfo = true;
       this.owner.showDialog(2);
    }
}
