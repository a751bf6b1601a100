package com.evnelia.moba.ml.yuassana;

/**
 * Receives the looked-up tags for one item. Info may be null, and dialog 2 is shown either way.
 */
final class Audio325136TrackInfoLoadedCallback implements TrackInfoCallback {
	final AudioItem item;
	final Audio325136 audio;

	Audio325136TrackInfoLoadedCallback(Audio325136 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Closes dialog 3 before the info dialog, 2, is shown.
		this.audio.removeDialog(3);
		Audio325136.clearTrackInfoItem(this.audio);
		this.audio.trackTitle = this.item.title;
		// With no info, artist, album and year are cleared so values from the previous item do
		// not show.
		if (info != null) {
			this.audio.trackArtist = info.artist;
			this.audio.trackAlbum = info.album;
			this.audio.trackYear = info.year;
		} else {
			this.audio.trackArtist = "";
			this.audio.trackAlbum = "";
			this.audio.trackYear = "";
		}
		// No lookup fills the shoutcast field, so it is always emptied and an earlier value never
		// shows.
		this.audio.trackShoutcast = "";
		this.audio.trackDescription = this.item.description;
		Audio325136.resetTrackInfoScrollY(this.audio);
		// Set only after title, tags and description are filled in.
		this.audio.showingTrackInfo = true;
		// The task is cleared after the flag is set and just before dialog 2. The fallback
		// runnable clears it first.
		Audio325136.clearTrackInfoTask(this.audio);
		this.audio.showDialog(2);
	}
}
