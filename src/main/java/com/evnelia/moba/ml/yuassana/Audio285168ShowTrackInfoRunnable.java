package com.evnelia.moba.ml.yuassana;

/**
 * Fallback that shows the track info dialog with only the title and description and clears the
 * other fields.
 */
final class Audio285168ShowTrackInfoRunnable implements Runnable {

	final Audio285168 outer;
	final AudioItem item;

	Audio285168ShowTrackInfoRunnable(Audio285168 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed and the pending item and task are cleared before dialog 2 opens, so
		// no lookup stays marked as running.
		outer.removeDialog(3);
		outer.pendingItem = null;
		outer.infoTask = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
