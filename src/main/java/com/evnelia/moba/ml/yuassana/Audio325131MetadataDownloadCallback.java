/*
 * Relays one item's metadata download result to its Audio325131 owner, which shows the metadata or
 * records the error text.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio325131MetadataDownloadCallback implements MetadataTask.DownloadListener {
    final Audio325131 owner;
    final AudioItem item;

    Audio325131MetadataDownloadCallback(Audio325131 owner, AudioItem item) {
       this.owner = owner;
       this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata info) {
       // shows the loaded metadata for the item
       Audio325131.showTrackInfo(this.owner, this.item, info);
    }

    @Override
    public final void onError(String badHtml, int errorCode) {
       // Only codes -3 and -1 store badHtml as lastBadHtml; other codes are ignored.
       if (errorCode != -3 && errorCode != -1) {
          return;
       }

       this.owner.lastBadHtml = badHtml;
    }
}
