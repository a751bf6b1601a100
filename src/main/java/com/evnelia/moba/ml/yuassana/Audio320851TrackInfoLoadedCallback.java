/*
 * Callback that turns a track info lookup result into the owner's displayed track fields, then
 * opens dialog 2 after removing dialog 3. The item supplies the title and description. The
 * TrackInfo, when not null, supplies artist, album and year.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio320851TrackInfoLoadedCallback
    implements TrackInfoCallback
{
    final Audio320851 owner;
    final AudioItem item;

    Audio320851TrackInfoLoadedCallback (final Audio320851 aowner, final AudioItem aitem) {
        this.owner = aowner;
        this.item = aitem;
    }

    @Override
    public final void onTrackInfo (final TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.pendingItem = null;
        this.owner.trackInfoTitle = this.item.title;
        // With no result these three fields become empty strings, so the dialog still opens with
        // just the title and description.
        if (trackInfo == null) {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        else {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.pendingTask = null;
        this.owner.showDialog(2);
    }
}
