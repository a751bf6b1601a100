/*
 * Replaces dialog 3 with dialog 2 showing only the item's title and description. Audio324091's
 * static helpers clear the pending item and info task and reset the scroll offset.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio324091ShowTrackInfoRunnable implements Runnable
{
    final Audio324091 audio;

    final AudioItem item;

    Audio324091ShowTrackInfoRunnable(Audio324091 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Audio324091.clearPendingItem(audio);
        Audio324091.clearInfoTask(audio);
        audio.trackInfoTitle = item.title;
        // Empty strings overwrite whatever an earlier track left in these fields.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio324091.resetTrackInfoScrollY(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
