/*
 * Shows track info dialog 2 for an item from its title and description alone, after removing
 * dialog 3 and clearing the activity's pending item and task.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio325136ShowTrackInfoRunnable implements Runnable {
	final AudioItem item;
	final Audio325136 audio;

	Audio325136ShowTrackInfoRunnable(Audio325136 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Audio325136.clearTrackInfoItem(this.audio);
		Audio325136.clearTrackInfoTask(this.audio);
		this.audio.trackTitle = this.item.title;
		// Artist, album, year and shoutcast are blanked because this path sets no tags.
		this.audio.trackArtist = "";
		this.audio.trackAlbum = "";
		this.audio.trackYear = "";
		this.audio.trackShoutcast = "";
		this.audio.trackDescription = this.item.description;
		Audio325136.resetTrackInfoScrollY(this.audio);
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
