/*
 * Forwards one item's downloaded metadata to the static Audio318251.showTrackInfo, and for error
 * codes -3 and -1 stores the text in lastBadHtml.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio318251MetadataDownloadCallback implements MetadataTask.DownloadListener
{

    Audio318251MetadataDownloadCallback(Audio318251 activity, AudioItem audioitem)
    {
        owner = activity;
        item = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata)
    {
        Audio318251.showTrackInfo(owner, item, trackmetadata);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        switch (errorCode)
        {
        // The default case is listed first but matches only codes other than -3 and -1, which
        // return without any change.
        default:
            return;

        case -3:
        case -1:
            owner.lastBadHtml = html;
            break;
        }
    }

    final Audio318251 owner;
    final AudioItem item;
}
