package com.evnelia.moba.ml.yuassana;

/**
 * Fills the track info fields for the captured item and reopens dialog 2 once the lookup answers.
 */
final class Audio285187Closure17 implements TrackInfoCallback {
    final com.evnelia.moba.ml.yuassana.Audio285187 this$0;
    final com.evnelia.moba.ml.yuassana.AudioItem val$item;

    Audio285187Closure17(Audio285187 obj, AudioItem audioitem) {
        this$0 = obj;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        this$0.gettingTrackInfoItem = null;
        this$0.trackInfoTitle = val$item.title;
        // A null result still shows the dialog, with artist, album and year left empty.
        if (trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.trackInfoTask = null;
        // Fields are all set before the dialog is shown, so it opens with the new values.
        this$0.showDialog(2);
    }
}
