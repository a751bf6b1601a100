package com.evnelia.moba.ml.yuassana;

final class Audio325136Closure17 implements TrackInfoCallback {
	final AudioItem item;
	final Audio325136 audio;

	Audio325136Closure17(Audio325136 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Closes dialog 3 before the info dialog, 2, is shown.
		this.audio.removeDialog(3);
		Audio325136.access$5300(this.audio);
		this.audio.title = this.item.title;
		// With no info, artist, album and genre are cleared so values from the previous item do
		// not show.
		if (info != null) {
			this.audio.artist = info.artist;
			this.audio.album = info.album;
			this.audio.genre = info.genre;
		} else {
			this.audio.artist = "";
			this.audio.album = "";
			this.audio.genre = "";
		}
		this.audio.comment = "";
		this.audio.path = this.item.path;
		Audio325136.access$5100(this.audio);
		// Set only after title, tags and path are filled in.
		this.audio.infoLoaded = true;
		Audio325136.access$5500(this.audio);
		this.audio.showDialog(2);
	}
}
