/*
 * Callback for a finished track info lookup that removes dialog 3 and shows dialog 2. Title and
 * description always come from the stored item. Artist, album and year come from the TrackInfo
 * when one is given.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio320846TrackInfoLoadedCallback implements TrackInfoCallback {
   final Audio320846 audio;
   final AudioItem item;

   Audio320846TrackInfoLoadedCallback(Audio320846 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.audio.removeDialog(3);
      this.audio.pendingItem = null;
      this.audio.trackInfoTitle = this.item.title;
      // A null TrackInfo gives empty strings. Both branches write all three fields, so no value
      // from an earlier track is left behind.
      if(trackInfo != null) {
         this.audio.trackInfoArtist = trackInfo.artist;
         this.audio.trackInfoAlbum = trackInfo.album;
         this.audio.trackInfoYear = trackInfo.year;
      } else {
         this.audio.trackInfoArtist = "";
         this.audio.trackInfoAlbum = "";
         this.audio.trackInfoYear = "";
      }

      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      this.audio.trackInfoScrollY = 0;
      this.audio.showingTrackInfo = true;
      this.audio.pendingTask = null;
      this.audio.showDialog(2);
   }
}
