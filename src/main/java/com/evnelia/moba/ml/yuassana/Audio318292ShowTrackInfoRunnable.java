/*
 * When run on the Audio318292 activity, removes dialog 3, clears its pending item and info task,
 * and opens dialog 2. The track-info fields are filled from the item alone. Only the title and
 * description come from the item, and every other field is set to an empty string.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio318292ShowTrackInfoRunnable
    implements Runnable {

    Audio318292ShowTrackInfoRunnable(com.evnelia.moba.ml.yuassana.Audio318292 audio, com.evnelia.moba.ml.yuassana.AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        com.evnelia.moba.ml.yuassana.Audio318292.clearPendingItem(audio);
        com.evnelia.moba.ml.yuassana.Audio318292.clearInfoTask(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        com.evnelia.moba.ml.yuassana.Audio318292.resetTrackInfoScrollY(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final com.evnelia.moba.ml.yuassana.Audio318292 audio;
    final com.evnelia.moba.ml.yuassana.AudioItem item;
}
