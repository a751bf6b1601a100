/*
 * Routes a metadata download result back to an Audio324091. Metadata goes to its static
 * showTrackInfo along with the stored item, and an error may record the text it carries.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio324091MetadataDownloadCallback implements MetadataTask.DownloadListener
{
    final Audio324091 audio;

    final AudioItem item;

    Audio324091MetadataDownloadCallback(Audio324091 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata track)
    {
        Audio324091.showTrackInfo(audio, item, track);
    }

    @Override
    public final void onError(String url, int errcode)
    {
        // Codes -3 and -1 store the url argument in lastBadHtml; -2 and any other code leave it
        // unchanged.
        switch (errcode)
        {
        case -3:
        case -1:
            audio.lastBadHtml = url;
            break;

        case -2:
        default:
            break;
        }
    }
}
