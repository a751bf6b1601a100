/*
 * Shows loaded track info for one item on its Audio325131 owner. It closes dialog 3 and clears the
 * pending item, takes the title and description from the item and the artist, album and year from
 * the info, then opens dialog 2.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio325131TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio325131 owner;
    final AudioItem item;

    Audio325131TrackInfoLoadedCallback(Audio325131 owner, AudioItem item) {
       this.owner = owner;
       this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
       this.owner.removeDialog(3);
       // stops blinking
       Audio325131.clearPendingTrackInfoItem(this.owner);
       this.owner.trackInfoTitle = this.item.title;
       // A null info leaves artist, album and year empty instead of failing.
       if(info != null) {
          this.owner.trackInfoArtist = info.artist;
          this.owner.trackInfoAlbum = info.album;
          this.owner.trackInfoYear = info.year;
       } else {
          this.owner.trackInfoArtist = "";
          this.owner.trackInfoAlbum = "";
          this.owner.trackInfoYear = "";
       }

       this.owner.trackInfoShoutcast = "";
       this.owner.trackInfoDescription = this.item.description;
       // refreshes the track info display
       Audio325131.resetTrackInfoScrollY(this.owner);
       this.owner.showingTrackInfo = true;
       // prepares the track info display
       Audio325131.clearTrackInfoTask(this.owner);
       this.owner.showDialog(2);
    }
}
