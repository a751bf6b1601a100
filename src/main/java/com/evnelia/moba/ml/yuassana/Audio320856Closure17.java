package com.evnelia.moba.ml.yuassana;

final class Audio320856Closure17 implements TrackInfoListener {
	final Audio320856 outer;
	final AudioItem item;

	Audio320856Closure17(Audio320856 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
    outer.removeDialog(3);
    Audio320856.access$5300(outer);
    outer.trackTitle = item.title;
    if (trackInfo != null) {
      outer.trackArtist = trackInfo.artist;
      outer.trackAlbum = trackInfo.album;
      outer.trackYear = trackInfo.year;
    } else {
      outer.trackArtist = "";
      outer.trackAlbum = "";
      outer.trackYear = "";
    }
    // Cleared every time so a previous track's value is not shown.
    outer.trackShoutcast = "";
    outer.trackDescription = item.description;
    Audio320856.access$5100(outer);
    outer.showingTrackInfo = true;
    Audio320856.access$5500(outer);
    outer.showDialog(2);
	}

}
