/*
 * Removes dialog 3 and shows dialog 2 with only the item's title and description, after
 * Audio324094's helpers clear the pending item and info task.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio324094ShowTrackInfoRunnable implements Runnable {
	final Audio324094 outer;
	final AudioItem item;
	Audio324094ShowTrackInfoRunnable(Audio324094 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio324094.clearPendingItem(outer);
		Audio324094.clearInfoTask(outer);

		outer.trackInfoTitle = item.title;
		// Blank strings replace any artist, album and year left from an earlier track.
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";

		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio324094.resetTrackInfoScrollY(outer);
		outer.showingTrackInfo = true;
		
		outer.showDialog(2);
	}
}
