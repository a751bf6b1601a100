package com.evnelia.moba.ml.yuassana;

final class Audio320851Closure17
    implements TrackInfoCallback
{
    final Audio320851 owner;
    final AudioItem item;

    Audio320851Closure17 (final Audio320851 aowner, final AudioItem aitem) {
        this.owner = aowner;
        this.item = aitem;
    }

    @Override
    public final void onTrackInfoLoaded (final TrackInfo trackInfo) {
        // Closes dialog 3 before showing dialog 2 with the loaded information.
        this.owner.removeDialog(3);
        Audio320851.access$5300(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        // A null result clears artist, album and year so values from an earlier track are not
        // shown.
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
        Audio320851.access$5100(this.owner);
        this.owner.showingTrackInfo = true;
        Audio320851.access$5500(this.owner);
        this.owner.showDialog(2);
    }
}
