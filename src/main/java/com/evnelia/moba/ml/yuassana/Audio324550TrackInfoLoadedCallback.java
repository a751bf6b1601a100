/*
 * Receives track info for one item and shows it in an Audio324550. It removes dialog 3, clears the
 * pending item, and copies artist, album and year from the result beside the item's title and
 * description. It then resets the scroll offset, clears the metadata task and opens dialog 2.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio324550TrackInfoLoadedCallback implements TrackInfoCallback
{
    final Audio324550 owner;
    final AudioItem item;
    
    Audio324550TrackInfoLoadedCallback(final Audio324550 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        Audio324550.clearPendingInfoItem(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year left blank.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        }
        else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio324550.resetTrackInfoScrollY(this.owner);
        this.owner.showingTrackInfo = true;
        Audio324550.clearMetadataTask(this.owner);
        this.owner.showDialog(2);
    }
}
