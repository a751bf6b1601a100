/*
 * Receives the TrackInfo for one item on Audio320042 and fills the owner's track-info fields. The
 * title and description come from the item, and artist, album and year come from the info. Dialog
 * 3 is then removed and dialog 2 opened.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio320042TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio320042 owner;
	final AudioItem item;

	Audio320042TrackInfoLoadedCallback(Audio320042 owner, AudioItem audioItem) {
		super();
		this.owner = owner;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.owner.removeDialog(3);
		Audio320042.clearPendingItem(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		// A null trackInfo gives empty strings for the three fields instead of skipping the
		// dialog.
		if (trackInfo == null) {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		} else {
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		Audio320042.resetTrackInfoScrollY(this.owner);
		this.owner.showingTrackInfo = true;
		Audio320042.clearPendingTask(this.owner);
		this.owner.showDialog(2);
	}
}
