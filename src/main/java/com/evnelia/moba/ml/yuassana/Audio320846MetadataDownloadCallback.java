/*
 * Listener for one metadata download: a result goes to Audio320846.showTrackInfo along with the
 * item given at construction, and some errors store their text on the Audio320846.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio320846MetadataDownloadCallback implements MetadataTask.DownloadListener {
   final Audio320846 audio;
   final AudioItem item;

   Audio320846MetadataDownloadCallback(Audio320846 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onMetadata(TrackMetadata result) {
      Audio320846.showTrackInfo(this.audio, this.item, result);
   }

   @Override
   public final void onError(String html, int code) {
      // Any other code is ignored and leaves lastBadHtml unchanged.
      if(code == -3 || code == -1) {
         this.audio.lastBadHtml = html;
      }

   }
}
