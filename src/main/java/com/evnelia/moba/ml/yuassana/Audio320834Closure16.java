package com.evnelia.moba.ml.yuassana;

/**
 * Listener for a download of one item. It records an error body for later inspection and passes
 * metadata back to the activity.
 */
final class Audio320834Closure16
  implements MetadataTask.DownloadListener2
{
  final Audio320834 audio;
  final AudioItem item;

  Audio320834Closure16(Audio320834 paramAudio320834, AudioItem paramAudioItem)
  {
    this.audio = paramAudio320834;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onMetadata(TrackMetadata paramTrackMetadata)
  {
    Audio320834.access$3300(this.audio, this.item, paramTrackMetadata);
  }
  
  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only the codes -3 and -1 store the returned string. Any other code ignores it.
    if ((paramInt == -3) || (paramInt == -1)) {
      audio.lastBadHtml = paramString;
    }
    return;
  }
}
