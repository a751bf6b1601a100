/*
 * Fills the activity's track-info fields when a track-info lookup answers, taking title and
 * description from the item and artist, album and year from the answer, then swaps dialog 3 for
 * dialog 2.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio325140TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio325140 activity;
	final AudioItem item;
	
	Audio325140TrackInfoLoadedCallback(Audio325140 activity, AudioItem item) {
		this.activity = activity;		
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		activity.removeDialog(3);
		Audio325140.clearPendingItem(activity);
		activity.trackInfoTitle = item.title;
		// A null answer blanks artist, album and year rather than keeping the previous track's
		// values.
		if(info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}			
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio325140.resetTrackInfoScrollY(activity);
		activity.showingTrackInfo = true;
		Audio325140.clearMetadataTask(activity);
		activity.showDialog(2);
	} 
}
