/*
 * Receives the looked-up TrackInfo for one AudioItem and shows it on the Audio318292 activity.
 * Dialog 3 is removed, the title and description are taken from the item, and artist, album and
 * year come from the info. Dialog 2 is then opened.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio318292TrackInfoLoadedCallback
    implements com.evnelia.moba.ml.yuassana.TrackInfoCallback {

    Audio318292TrackInfoLoadedCallback(com.evnelia.moba.ml.yuassana.Audio318292 audio, com.evnelia.moba.ml.yuassana.AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(com.evnelia.moba.ml.yuassana.TrackInfo info) {
        audio.removeDialog(3);
        com.evnelia.moba.ml.yuassana.Audio318292.clearPendingItem(audio);
        audio.trackInfoTitle = item.title;
        // A null info still opens dialog 2, with artist, album and year as empty strings.
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        com.evnelia.moba.ml.yuassana.Audio318292.resetTrackInfoScrollY(audio);
        audio.showingTrackInfo = true;
        // The info task is cleared only after every field has been set, while the pending item was
        // cleared at the start.
        com.evnelia.moba.ml.yuassana.Audio318292.clearInfoTask(audio);
        audio.showDialog(2);
    }

    final com.evnelia.moba.ml.yuassana.Audio318292 audio;
    final com.evnelia.moba.ml.yuassana.AudioItem item;
}
