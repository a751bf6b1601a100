/*
 * Adapts a MetadataTask result for one AudioItem back to an Audio320834 activity: metadata goes to
 * Audio320834.showTrackInfo, and an error with code -3 or -1 stores the failing url in
 * lastBadHtml.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio320834MetadataDownloadCallback
  implements MetadataTask.DownloadListener
{
  final Audio320834 audio;
  final AudioItem item;

  Audio320834MetadataDownloadCallback(Audio320834 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onMetadata(TrackMetadata metadata)
  {
    Audio320834.showTrackInfo(this.audio, this.item, metadata);
  }
  
  @Override
  public final void onError(String url, int code)
  {
    if ((code == -3) || (code == -1)) {
      audio.lastBadHtml = url;
    }
    return;
  }
}
