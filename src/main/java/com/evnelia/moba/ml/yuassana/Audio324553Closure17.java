package com.evnelia.moba.ml.yuassana;

final class Audio324553Closure17 implements TrackInfoCallback {
	final Audio324553 this$0;
	final AudioItem val$item;
	
	Audio324553Closure17(Audio324553 activity, AudioItem item) {
		this$0 = activity;
		val$item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is closed before dialog 2 is shown with the track details.
		this$0.removeDialog(3);
		Audio324553.clearPendingItem(this$0);
		this$0.trackInfoTitle = val$item.title;
		if (trackInfo != null) {
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		} else {
			// A null result still opens the info dialog, with blank artist, album and year.
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Audio324553.resetTrackInfoScrollY(this$0);
		this$0.showingTrackInfo = true;
		Audio324553.clearPendingTask(this$0);
		this$0.showDialog(2);
	}
}
