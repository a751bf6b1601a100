/*
 * Handles a completed track info lookup for one item. It closes dialog 3, clears the pending item,
 * copies artist, album and year from the result and takes title and description from the item. It
 * then resets the scroll position, sets showingTrackInfo, clears the task reference and opens
 * dialog 2.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio320857TrackInfoLoadedCallback
    implements TrackInfoCallback
{

    Audio320857TrackInfoLoadedCallback(Audio320857 audio, AudioItem item)
    {
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        activity.removeDialog(3);
        activity.pendingInfoItem = null;
        activity.trackTitle = item.title;
        // A null result is allowed: the three fields become empty strings, so the dialog still
        // opens with only title and description.
        if(info != null)
        {
            activity.trackArtist = info.artist;
            activity.trackAlbum = info.album;
            activity.trackYear = info.year;
        } else
        {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        // The task reference is cleared before the dialog opens, so nothing refers to a finished
        // task by then.
        activity.trackInfoTask = null;
        activity.showDialog(2);
    }
    
    private final Audio320857 activity;
    final AudioItem item;
}
