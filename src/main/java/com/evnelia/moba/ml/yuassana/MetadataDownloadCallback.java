/*
 * Passes metadata results to showTrackInfo for the stored item. For error codes -3 and -1 it keeps
 * the HTML in lastBadHtml and ignores all other codes.
 */
package com.evnelia.moba.ml.yuassana;

final class MetadataDownloadCallback implements MetadataTask.DownloadListener {
  final Audio318248 audio;
  final AudioItem item;
  MetadataDownloadCallback(Audio318248 audio_, AudioItem item_) {
    audio = audio_;
    item = item_;
  }
  @Override
  public final void onMetadata(TrackMetadata info) {
    audio.showTrackInfo(item, info);
  }

  @Override
  public final void onError(String html, int error) {
    switch(error) {
      case -3:
      case -1:
        audio.lastBadHtml = html;
        break;
    }
  }
}
