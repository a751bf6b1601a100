/*
 * Handles a finished track-info lookup for one item on Audio320041. Dialog 3 is removed, the title
 * and description come from the item, and artist, album and year come from the TrackInfo. Dialog 2
 * is then shown.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio320041TrackInfoLoadedCallback implements TrackInfoCallback {
	
	final Audio320041 audio;
	final AudioItem item;

	Audio320041TrackInfoLoadedCallback(Audio320041 audio, AudioItem track) {
		this.audio = audio;
		this.item = track;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		TrackInfo info = trackInfo;
		audio.removeDialog(3);
		Audio320041.clearTrackInfoItem(audio);
		audio.trackInfoTitle = item.title;
		// When the lookup gave null, those three fields become empty strings and the dialog still
		// opens.
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio320041.resetTrackInfoScrollY(audio);
		audio.showingTrackInfo = true;
		Audio320041.clearTrackInfoTask(audio);
		audio.showDialog(2);
	}
}
