/*
 * Opens dialog 2 for an item using only its own title and description, after closing dialog 3 and
 * clearing pendingTrackInfoItem and trackInfoTask.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio318250ShowTrackInfoRunnable implements Runnable {
    final Audio318250 outer;
	final AudioItem item;
	 Audio318250ShowTrackInfoRunnable(Audio318250 outer, AudioItem item) {
		super();
        this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.pendingTrackInfoItem = null;
		outer.trackInfoTask = null;
		outer.trackInfoTitle = item.title;
		// Artist, album, year and shoutcast are set to empty strings, not null.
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
