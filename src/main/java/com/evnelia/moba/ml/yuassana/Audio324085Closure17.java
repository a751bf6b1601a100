package com.evnelia.moba.ml.yuassana;

final class Audio324085Closure17 implements TrackInfoCallback {
	final Audio324085 owner;
	final AudioItem item;

	Audio324085Closure17(Audio324085 audio324085, AudioItem audio$audioitem) {
		owner = audio324085;
		item = audio$audioitem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		// Closes dialog 3 before dialog 2 opens with the fetched track details.
		owner.removeDialog(3);
		Audio324085.access$5300(owner);
		owner.trackTitle = item.title;
		if (trackInfo != null) {
			owner.trackArtist = trackInfo.artist;
			owner.trackAlbum = trackInfo.album;
			owner.trackYear = trackInfo.year;
		} else {
			// With no track info, fields are blanked so values from an earlier track are not
			// shown.
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		Audio324085.access$5100(owner);
		owner.showingTrackInfo = true;
		Audio324085.access$5500(owner);
		owner.showDialog(2);
	}
}
