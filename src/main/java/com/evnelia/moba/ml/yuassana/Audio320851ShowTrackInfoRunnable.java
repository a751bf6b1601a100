/*
 * Runnable that shows dialog 2 using only the item. It drops dialog 3, clears the owner's pending
 * item and task, and sets the title and description from the item.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio320851ShowTrackInfoRunnable
    implements Runnable
{
    final Audio320851 owner;
    final AudioItem item;
    
    Audio320851ShowTrackInfoRunnable (final Audio320851 aowner, final AudioItem aitem) {
        this.owner = aowner;
        this.item = aitem;
    }
    
    @ Override
    public final void run () {
    	
        this.owner.removeDialog(3);
        this.owner.pendingItem = null;
        this.owner.pendingTask = null;
        this.owner.trackInfoTitle = this.item.title;
        // Fields with no source are set to empty strings, so nothing from a previous track
        // remains.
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
