/*
 * Opens dialog 2 for an item without looked-up details, after closing dialog 3 and clearing
 * pendingItem and metadataTask.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio318251ShowTrackInfoRunnable
    implements Runnable
{

    Audio318251ShowTrackInfoRunnable(Audio318251 activity, AudioItem audioitem)
    {
        owner = activity;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.pendingItem = null;
        owner.metadataTask = null;
        owner.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast become empty strings, so none of them is null.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio318251 owner;
    final AudioItem item;
}
