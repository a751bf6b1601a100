package com.evnelia.moba.ml.yuassana;

final class Audio325140$18 implements Runnable {
	final Audio325140 activity;
	final AudioItem item;
	
	Audio325140$18(Audio325140 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// This path shows no artist, album or year, only the item's own title and description.
		activity.removeDialog(3);
		activity.notifyTorrentDetailsFinished();
		activity.updateTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.clearlyShowTrackInfo();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
	
}
