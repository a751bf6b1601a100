package com.evnelia.moba.ml.yuassana;

final class Audio285199Closure17 implements TrackInfoCallback {
	final Audio285199 outer;
	final AudioItem item;

	Audio285199Closure17(Audio285199 audio, AudioItem item) {
		this.outer = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dismisses dialog 3, then fills the track-info fields before showing dialog 2.
		outer.removeDialog(3);
		Audio285199.access$5300(outer);
		outer.trackInfoTitle = item.title;
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio285199.access$5100(outer);
		outer.showingTrackInfo = true;
		Audio285199.access$5500(outer);
		outer.showDialog(2);
	}
}
