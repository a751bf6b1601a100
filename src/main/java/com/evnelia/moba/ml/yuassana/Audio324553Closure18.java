package com.evnelia.moba.ml.yuassana;

final class Audio324553Closure18 implements Runnable {
	final Audio324553 this$0;
	final AudioItem val$item;
	
	Audio324553Closure18(Audio324553 activity, AudioItem item) {
		this$0 = activity;
		val$item = item;
	}

	@Override
	public final void run() {
		// This fallback opens the info dialog with only the item's title and description.
		this$0.removeDialog(3);
		Audio324553.clearPendingItem(this$0);
		Audio324553.clearPendingTask(this$0);
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Audio324553.resetTrackInfoScrollY(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
