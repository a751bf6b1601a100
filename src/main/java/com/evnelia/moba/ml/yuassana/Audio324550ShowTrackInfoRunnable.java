/*
 * Opens the info dialog of an Audio324550 for an item without fetched details. It removes dialog
 * 3, clears the pending item and the metadata task, and fills the track info fields with only the
 * item's title and description. It then resets the scroll offset and sets showingTrackInfo before
 * showing dialog 2.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio324550ShowTrackInfoRunnable implements Runnable
{
    final Audio324550 owner;
    final AudioItem item;
    
    Audio324550ShowTrackInfoRunnable(final Audio324550 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audio324550.clearPendingInfoItem(this.owner);
        Audio324550.clearMetadataTask(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio324550.resetTrackInfoScrollY(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
