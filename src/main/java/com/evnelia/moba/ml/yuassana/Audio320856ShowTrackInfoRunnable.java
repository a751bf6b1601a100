/*
 * Runnable that closes dialog 3 and clears the activity's pending item and task. It then fills the
 * track fields using only the item's title and description, leaving artist, album, year and
 * shoutcast empty, and opens dialog 2.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio320856ShowTrackInfoRunnable implements Runnable {
	final Audio320856 outer;
	final AudioItem item;

	Audio320856ShowTrackInfoRunnable(Audio320856 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.pendingTrackItem = null;
		outer.pendingTrackTask = null;
  	outer.trackTitle = item.title;
  	outer.trackArtist = "";
  	outer.trackAlbum = "";
  	outer.trackYear = "";
  	outer.trackShoutcast = "";
  	outer.trackDescription = item.description;
    outer.trackInfoScrollY = 0;
    outer.showingTrackInfo = true;
    outer.showDialog(2);
	}

}
