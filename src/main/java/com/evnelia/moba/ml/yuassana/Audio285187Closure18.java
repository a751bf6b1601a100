package com.evnelia.moba.ml.yuassana;

/**
 * Shows track info for the captured item using only its own title and description.
 */
final class Audio285187Closure18
    implements Runnable {

    final com.evnelia.moba.ml.yuassana.Audio285187 this$0;
    final com.evnelia.moba.ml.yuassana.AudioItem val$item;

    Audio285187Closure18(Audio285187 obj, AudioItem audioitem) {
        this$0 = obj;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.gettingTrackInfoItem = null;
        this$0.trackInfoTask = null;
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        // Dialog 2 is opened last, after every field has been reset.
        this$0.showDialog(2);
    }
}
