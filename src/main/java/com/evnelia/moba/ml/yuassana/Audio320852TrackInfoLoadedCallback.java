/*
 * Callback that shows dialog 2 with the result of a track info lookup for one item, closing dialog
 * 3 first. It writes trackTitle, trackArtist, trackAlbum, trackYear, trackShoutcast and
 * trackDescription on the outer object, resets scrollY and sets showingTrackInfo before it clears
 * trackInfoTask.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio320852TrackInfoLoadedCallback implements TrackInfoCallback {
    
    final Audio320852 outer;
    
    final AudioItem item;
    
    Audio320852TrackInfoLoadedCallback(Audio320852 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.outer.removeDialog(3);
        this.outer.pendingItem = null;
        this.outer.trackTitle = this.item.title;
        // A null result leaves artist, album and year as empty strings.
        if(info != null) {
            this.outer.trackArtist = info.artist;
            this.outer.trackAlbum = info.album;
            this.outer.trackYear = info.year;
        }
        else {
            this.outer.trackArtist = "";
            this.outer.trackAlbum = "";
            this.outer.trackYear = "";
        }
        this.outer.trackShoutcast = "";
        this.outer.trackDescription = this.item.description;
        this.outer.scrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.trackInfoTask = null;
        this.outer.showDialog(2);
    }
}
