package com.evnelia.moba.ml.yuassana;

/**
 * Callback for a metadata download about one audio item, passing the result back to the activity.
 */
final class Audio320857Closure16
    implements MetadataTask.DownloadListener2
{

    Audio320857Closure16(Audio320857 audio, AudioItem audioitem)
    {
        this.activity = audio;
        item = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata)
    {
        Audio320857.access$3300(activity, item, trackmetadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        // The text is kept only for error codes -3 and -1; other errors are ignored.
        if(i == -3 || i == -1)
            activity.lastBadHtml = s;
    }
    
    private final Audio320857 activity;
    final AudioItem item;
}
