/*
 * Forwards downloaded metadata for one item to the static Audio320857.showTrackInfo along with the
 * activity. On error it records the reported string in the activity's lastBadHtml.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio320857MetadataDownloadCallback
    implements MetadataTask.DownloadListener
{

    Audio320857MetadataDownloadCallback(Audio320857 audio, AudioItem item)
    {
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata)
    {
        Audio320857.showTrackInfo(activity, item, metadata);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only codes -3 and -1 record the string; every other code leaves lastBadHtml as it was.
        if(code == -3 || code == -1)
            activity.lastBadHtml = url;
    }
    
    private final Audio320857 activity;
    final AudioItem item;
}
