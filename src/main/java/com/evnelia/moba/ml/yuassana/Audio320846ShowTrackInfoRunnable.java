/*
 * Runnable that opens dialog 2 for an item using only its title and description. It removes dialog
 * 3, clears pendingItem and pendingTask, and sets artist, album, year and shoutcast to empty
 * strings on the Audio320846.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio320846ShowTrackInfoRunnable implements Runnable {
   final Audio320846 audio;
   final AudioItem item;

   Audio320846ShowTrackInfoRunnable(Audio320846 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      this.audio.pendingItem = null;
      // Unlike the listener path, the task is cleared here before the fields are filled.
      this.audio.pendingTask = null;
      this.audio.trackInfoTitle = this.item.title;
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      // The scroll position starts again at 0 for each track shown.
      this.audio.trackInfoScrollY = 0;
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(2);
   }
}
