package com.evnelia.moba.ml.yuassana;

/**
 * Fallback that shows dialog 2 with only the item's title and description, clearing the other
 * fields.
 */
final class Audio320853Closure18 implements Runnable {
    final Audio320853 outer;
    final AudioItem item;

    Audio320853Closure18(Audio320853 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio320853.access$5300(outer);
        Audio320853.access$5500(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio320853.access$5100(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
