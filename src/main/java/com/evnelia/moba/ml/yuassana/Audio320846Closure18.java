package com.evnelia.moba.ml.yuassana;

final class Audio320846Closure18 implements Runnable {
   final Audio320846 audio;
   final AudioItem item;

   Audio320846Closure18(Audio320846 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      Audio320846.access$5300(this.audio);
      // Unlike the listener path, 5500 runs here before the fields are filled.
      Audio320846.access$5500(this.audio);
      this.audio.trackInfoTitle = this.item.title;
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      Audio320846.access$5100(this.audio);
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(2);
   }
}
