package com.evnelia.moba.ml.yuassana;

final class Audio320834Closure18
  implements Runnable
{
  final Audio320834 audio;
  final AudioItem item;

  Audio320834Closure18(Audio320834 paramAudio320834, AudioItem paramAudioItem)
  {
    this.audio = paramAudio320834;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Audio320834.access$5300(this.audio);
    // Unlike the info callback, access$5500 runs here before the fields are set instead of after
    // access$5100.
    Audio320834.access$5500(this.audio);
    this.audio.trackTitle = this.item.title;
    this.audio.trackArtist = "";
    this.audio.trackAlbum = "";
    this.audio.trackYear = "";
    this.audio.trackShoutcast = "";
    this.audio.trackDescription = this.item.description;
    Audio320834.access$5100(this.audio);
    this.audio.trackInfoShown = true;
    this.audio.showDialog(2);
  }
}
