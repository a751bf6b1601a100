package com.evnelia.moba.ml.yuassana;

final class Audio324085Closure18 implements Runnable {
	final Audio324085 owner;
	final AudioItem item;

	Audio324085Closure18(Audio324085 audio324085, AudioItem audio$audioitem) {
		owner = audio324085;
		item = audio$audioitem;
	}

	@Override
	public final void run() {
		// Fallback shown without fetched metadata: only title and description from the item are
		// kept.
		owner.removeDialog(3);
		Audio324085.access$5300(owner);
		Audio324085.access$5500(owner);
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		Audio324085.access$5100(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
