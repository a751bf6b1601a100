/*
 * Applies a track info lookup result for one item to the owner's info fields and opens dialog 2
 * once dialog 3 is closed.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio285199TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio285199 outer;
	final AudioItem item;

	Audio285199TrackInfoLoadedCallback(Audio285199 audio, AudioItem item) {
		this.outer = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.pendingInfoItem = null;
		outer.infoTitle = item.title;
		// With a null result, artist, album and year become empty strings and the dialog still
		// opens.
		if (trackInfo != null) {
			outer.infoArtist = trackInfo.artist;
			outer.infoAlbum = trackInfo.album;
			outer.infoYear = trackInfo.year;
		} else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoYear = "";
		}
		outer.infoShoutcast = "";
		outer.infoDescription = item.description;
		outer.infoScrollY = 0;
		outer.showingTrackInfo = true;
		// The task is cleared only after every field has been written.
		outer.trackInfoTask = null;
		outer.showDialog(2);
	}
}
