package com.evnelia.moba.ml.yuassana;

/**
 * Shows dialog 2 with only the item's own title and description, leaving the other fields blank.
 */
final class Audio320857Closure18
    implements Runnable
{

    Audio320857Closure18(Audio320857 audio, AudioItem audioitem)
    {
        this.activity = audio;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audio320857.access$5300(activity);
        // Called before the fields are filled, whereas the info callback calls it after.
        Audio320857.access$5500(activity);
        AudioItem audioitem = item;
        activity.trackTitle = audioitem.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = audioitem.description;
        Audio320857.access$5100(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
    
    private final Audio320857 activity;
    final AudioItem item;
}
