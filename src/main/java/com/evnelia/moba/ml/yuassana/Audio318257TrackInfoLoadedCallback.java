/*
 * Copies a track info lookup result for one item into the owner's fields, closes dialog 3 first,
 * and opens dialog 2 last.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio318257TrackInfoLoadedCallback implements TrackInfoCallback {
	
	final Audio318257 owner;
	
	final AudioItem item;
	
	Audio318257TrackInfoLoadedCallback(Audio318257 audio, AudioItem audioItem) {
		this.owner = audio;
		this.item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.owner.removeDialog(3);
		this.owner.pendingItem = null;
		this.owner.trackInfoTitle = this.item.title;
		// A null result gives empty artist, album and year, and the dialog still opens.
		if (info != null) {
			this.owner.trackInfoArtist = info.artist;
			this.owner.trackInfoAlbum = info.album;
			this.owner.trackInfoYear = info.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		// pendingTask is cleared only once every field is set, right before showDialog.
		this.owner.pendingTask = null;
		this.owner.showDialog(2);
	}
}
