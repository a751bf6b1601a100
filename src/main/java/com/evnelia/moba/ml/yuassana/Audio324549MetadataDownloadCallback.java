/*
 * Receives the outcome of a metadata download for one item on behalf of an Audio324549. Metadata
 * is passed with the item to Audio324549.showTrackInfo, and an error may store its message in the
 * activity's lastErrorHtml.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio324549MetadataDownloadCallback implements MetadataTask.DownloadListener
{
  final Audio324549 activity;
  private final AudioItem item;
  
  Audio324549MetadataDownloadCallback(Audio324549 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onMetadata(TrackMetadata metadata)
  {
    Audio324549.showTrackInfo(this.activity, this.item, metadata);
  }
  
  @Override
  public final void onError(String message, int code)
  {
    // Only codes -3 and -1 keep the message.
    if (code != -3 && code != -1) {
      return;
    }
    this.activity.lastErrorHtml = message;
  }
}
