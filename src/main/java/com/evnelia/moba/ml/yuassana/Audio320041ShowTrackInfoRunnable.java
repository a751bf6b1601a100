package com.evnelia.moba.ml.yuassana;

/**
 * Fallback used when no metadata is available: only the title and description come from the item, every
 * other field is blank.
 */
final class Audio320041ShowTrackInfoRunnable implements Runnable {

	final Audio320041 audio;
	final AudioItem item;

	Audio320041ShowTrackInfoRunnable(Audio320041 audio, AudioItem track) {
		this.audio = audio;
		this.item = track;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed first, before any state is cleared or dialog 2 is shown.
		audio.removeDialog(3);
		Audio320041.clearTrackInfoItem(audio);
		Audio320041.clearTrackInfoTask(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio320041.resetTrackInfoScrollY(audio);
		// Set before showDialog(2), so the flag is already true when dialog 2 is requested.
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
