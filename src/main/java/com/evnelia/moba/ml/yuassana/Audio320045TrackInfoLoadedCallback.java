/*
 * Callback for a finished TrackInfo lookup on Audio320045. Dialog 3 is removed, the info fields
 * are filled from the item and the result, the scroll position is reset, and dialog 2 is opened.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio320045TrackInfoLoadedCallback implements TrackInfoCallback {

	Audio320045TrackInfoLoadedCallback(Audio320045 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	// implementation of TrackInfoCallback
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		Audio320045.clearPendingItem(owner);
		owner.infoTitle = item.title;
		// A null trackInfo still opens the info dialog, with artist, album and year left empty.
		if (trackInfo != null) {
			owner.infoArtist = trackInfo.artist;
			owner.infoAlbum = trackInfo.album;
			owner.infoYear = trackInfo.year;
		} else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoYear = "";
		}
		owner.infoShoutcast = "";
		owner.infoDescription = item.description;
		Audio320045.resetInfoScrollY(owner);
		owner.showingTrackInfo = true;
		// The pending task is cleared only after all fields are set, unlike the pending item,
		// which is cleared first.
		Audio320045.clearPendingTask(owner);
		owner.showDialog(2);
	}

	final Audio320045 owner;
	final AudioItem item;
}
