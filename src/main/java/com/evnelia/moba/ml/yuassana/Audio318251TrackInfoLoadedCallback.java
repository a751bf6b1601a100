/*
 * Copies a track info lookup result for one item into the owner's fields, closes dialog 3 first,
 * and opens dialog 2 last.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio318251TrackInfoLoadedCallback implements TrackInfoCallback
{

    Audio318251TrackInfoLoadedCallback(Audio318251 activity, AudioItem audioitem)
    {
        owner = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        // When the result is null, artist, album and year become empty strings, matching the
        // no-details runnable, and the dialog still opens.
        if (trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        // metadataTask is cleared here, after the fields and before showDialog, and not with
        // pendingItem above.
        owner.metadataTask = null;
        owner.showDialog(2);
    }

    final Audio318251 owner;
    final AudioItem item;
}
