/*
 * Turns a finished track info lookup for one AudioItem into Audio324553's dialog 2. It removes
 * dialog 3, then takes the title and description from the item and artist, album and year from the
 * TrackInfo.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio324553TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio324553 owner;
	final AudioItem item;
	
	Audio324553TrackInfoLoadedCallback(Audio324553 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		Audio324553.clearPendingItem(owner);
		owner.trackInfoTitle = item.title;
		// A null trackInfo still opens the dialog, just with blank artist, album and year.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio324553.resetTrackInfoScrollY(owner);
		owner.showingTrackInfo = true;
		Audio324553.clearPendingTask(owner);
		owner.showDialog(2);
	}
}
