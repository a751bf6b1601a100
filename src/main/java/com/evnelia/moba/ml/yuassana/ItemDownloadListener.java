/*
 * Passes metadata fetched for one item to the owner's track-info display; on an error it only
 * keeps the returned HTML in the owner.
 */
package com.evnelia.moba.ml.yuassana;

final class ItemDownloadListener implements MetadataTask.DownloadListener {
  final Audio320049 owner;
  final AudioItem item;

  ItemDownloadListener(Audio320049 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onMetadata(TrackMetadata result) {
    Audio320049.showTrackInfo(owner, item, result);
  }

  @Override
  public final void onError(String html, int statusCode) {
      // Only codes -3 and -1 store the HTML; every other error code is ignored.
      if ((statusCode == -3) || (statusCode == -1)) {
          owner.lastBadHtml = html;
      }
  }

}
