package com.evnelia.moba.ml.yuassana;

/**
 * Fills the track info fields from the loaded metadata, using empty strings when none came back,
 * then shows dialog 2.
 */
final class Audio320853Closure17 implements TrackInfoCallback {
    final Audio320853 outer;
    final AudioItem item;

    Audio320853Closure17(Audio320853 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackInfo info) {
        // Dialog 3 is closed before dialog 2 opens, so both are never shown together.
        outer.removeDialog(3);
        Audio320853.access$5300(outer);
        outer.trackInfoTitle = item.title;
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio320853.access$5100(outer);
        outer.showingTrackInfo = true;
        Audio320853.access$5500(outer);
        outer.showDialog(2);
    }
}
