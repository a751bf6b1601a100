package com.evnelia.moba.ml.yuassana;

final class Audio320856Closure18 implements Runnable {
	final Audio320856 outer;
	final AudioItem item;

	Audio320856Closure18(Audio320856 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio320856.access$5300(outer);
		Audio320856.access$5500(outer);
  	outer.trackTitle = item.title;
  	outer.trackArtist = "";
  	outer.trackAlbum = "";
  	outer.trackYear = "";
  	outer.trackShoutcast = "";
  	outer.trackDescription = item.description;
    Audio320856.access$5100(outer);
    outer.showingTrackInfo = true;
    outer.showDialog(2);
	}

}
