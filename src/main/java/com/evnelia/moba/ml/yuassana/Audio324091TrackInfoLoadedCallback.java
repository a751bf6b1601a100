/*
 * Shows track info once a lookup finishes. Dialog 3 is removed, and title and description come
 * from the item. Artist, album and year come from the TrackInfo when one is given, and then dialog
 * 2 is shown.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio324091TrackInfoLoadedCallback implements TrackInfoCallback
{
    final Audio324091 audio;

    final AudioItem item;

    Audio324091TrackInfoLoadedCallback(Audio324091 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        audio.removeDialog(3);
        Audio324091.clearPendingItem(audio);
        audio.trackInfoTitle = item.title;
        // With a null result these three fields become empty strings, so only the title and
        // description show.
        if (trackInfo != null)
        {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio324091.resetTrackInfoScrollY(audio);
        audio.showingTrackInfo = true;
        // The info task is cleared after the fields are filled, later than in the runnable.
        Audio324091.clearInfoTask(audio);
        audio.showDialog(2);
    }
}
