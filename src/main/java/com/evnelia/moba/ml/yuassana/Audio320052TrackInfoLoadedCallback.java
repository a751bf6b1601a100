/*
 * Receives a TrackInfo result for one AudioItem and shows it in the owner's dialog 2 after
 * removing dialog 3 and clearing the getting-track item.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio320052TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio320052 owner;
	final AudioItem item;
	
	Audio320052TrackInfoLoadedCallback(final Audio320052 owner, final AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo ti) {
		owner.removeDialog(3);
		Audio320052.clearGettingTrackItem(owner);
		owner.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year set to empty strings.
		if (ti != null) {
			owner.trackInfoArtist = ti.artist;
			owner.trackInfoAlbum = ti.album;
			owner.trackInfoYear = ti.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";				
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio320052.resetTrackInfoScrollY(owner);
		owner.showingTrackInfo = true;
		// The task is cleared only after every field is set, just before the dialog opens.
		Audio320052.clearTrackInfoTask(owner);
		owner.showDialog(2);
	}
}
