/*
 * Runnable that closes dialog 3, clears the activity's pending item and info task, and fills the
 * track fields from the item's title and description with every other field empty. It resets the
 * saved scroll position to the top, sets showingTrackInfo and opens dialog 2.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio320857ShowTrackInfoRunnable
    implements Runnable
{

    Audio320857ShowTrackInfoRunnable(Audio320857 audio, AudioItem item)
    {
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.pendingInfoItem = null;
        activity.trackInfoTask = null;
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        // Opened last, so the dialog sees the fields and flag that were just set, including the
        // scroll position reset to 0.
        activity.showDialog(2);
    }
    
    private final Audio320857 activity;
    final AudioItem item;
}
