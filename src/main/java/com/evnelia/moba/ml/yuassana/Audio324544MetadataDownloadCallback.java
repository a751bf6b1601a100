package com.evnelia.moba.ml.yuassana;

	/**
	 * Receives the metadata of a track, or the body of a failed request.
	 **/
	final class Audio324544MetadataDownloadCallback  implements MetadataTask.DownloadListener{

    /** Track whose metadata is requested */
    final AudioItem item;
    /** Audio324544 that started the request */
    final Audio324544 activity;

    /**
     * Binds the listener to one activity and one item; both are final, so every result goes to
     * that item.
     */
    Audio324544MetadataDownloadCallback(Audio324544 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Passes the result back to the activity that started the request, for the item given at
     * construction.
     */
    @Override
    public final void onMetadata(TrackMetadata metadata)
    {
        Audio324544.showTrackInfo(activity, item, metadata);
    }

    @Override
    public final void onError(String html, int code)
    {
        // Only codes -3 and -1 keep the response body in lastBadHtml; all other error codes are
        // ignored.
        switch(code)
        {
        // The default branch is listed first but matches only codes other than -3 and -1, so case
        // order does not change the outcome.
        default:
            break;

        case -3:
        case -1:
            activity.lastBadHtml = html;
            break;
        }
    }
}
