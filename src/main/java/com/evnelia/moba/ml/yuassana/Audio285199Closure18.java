package com.evnelia.moba.ml.yuassana;

final class Audio285199Closure18 implements Runnable {
	final Audio285199 outer;
	final AudioItem item;

	Audio285199Closure18(Audio285199 audio, AudioItem item) {
		this.outer = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio285199.access$5300(outer);
		Audio285199.access$5500(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio285199.access$5100(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
