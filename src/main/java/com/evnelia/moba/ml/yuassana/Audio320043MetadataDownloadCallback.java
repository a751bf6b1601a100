/*
 * Listener for a metadata download on Audio320043: the result and its item go to
 * Audio320043.showTrackInfo.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio320043MetadataDownloadCallback implements MetadataTask.DownloadListener {
  final Audio320043 owner;
  final AudioItem item;

  Audio320043MetadataDownloadCallback(Audio320043 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onMetadata(TrackMetadata metadata) {
    Audio320043.showTrackInfo(owner, item, metadata);
  }

  @Override
  public final void onError(String html, int reason) {
    // Only reasons -3 and -1 save the html into lastBadHtml; the default case leaves it as it was.
    switch (reason) {
      case -3:
      case -1:
        owner.lastBadHtml = html;
        break;
      default:
        break;
    }
  }
}
