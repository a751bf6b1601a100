/*
 * Opens dialog 2 for an item without looked-up details, after closing dialog 3 and clearing
 * pendingInfoItem and trackInfoTask.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio285199ShowTrackInfoRunnable implements Runnable {
	final Audio285199 outer;
	final AudioItem item;

	Audio285199ShowTrackInfoRunnable(Audio285199 audio, AudioItem item) {
		this.outer = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.pendingInfoItem = null;
		outer.trackInfoTask = null;
		outer.infoTitle = item.title;
		// These fields take empty strings rather than null.
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoYear = "";
		outer.infoShoutcast = "";
		outer.infoDescription = item.description;
		outer.infoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
