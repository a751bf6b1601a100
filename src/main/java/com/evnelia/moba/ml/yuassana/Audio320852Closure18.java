package com.evnelia.moba.ml.yuassana;

/**
 * Fallback that shows the track dialog using only the item's title and description. The same steps
 * run as in Closure17, except that access$5500 is called before the fields are filled in.
 */
final class Audio320852Closure18 implements Runnable {
    
    final Audio320852 outer;
    
    final AudioItem item;
    
    Audio320852Closure18(Audio320852 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audio320852.access$5300(this.outer);
        Audio320852.access$5500(this.outer);
        this.outer.trackTitle = this.item.title;
        this.outer.trackArtist = "";
        this.outer.trackAlbum = "";
        this.outer.trackYear = "";
        this.outer.trackShoutcast = "";
        this.outer.trackDescription = this.item.description;
        Audio320852.access$5100(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
