/*
 * Opens Audio324555's dialog 2 with only the item's own title and description. Before that it
 * removes dialog 3 and clears the pending item and task. Artist, album, year and shoutcast text
 * are set to empty strings.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio324555ShowTrackInfoRunnable implements Runnable {
	final Audio324555 owner;
	final AudioItem item;

	Audio324555ShowTrackInfoRunnable(Audio324555 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog( 3 );
		Audio324555.clearPendingItem( owner );
		Audio324555.clearPendingTask( owner );
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio324555.resetTrackInfoScrollY( owner );
		owner.showingTrackInfo = true;
		owner.showDialog( 2 );
	}
}
