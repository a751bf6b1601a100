package com.evnelia.moba.ml.yuassana;

/**
 * Shows track info for the captured item using only its own title and description, with no fetched
 * data.
 */
final class Audio285176ShowTrackInfoRunnable
    implements Runnable {

    final Audio285176 owner;
    final AudioItem item;

    Audio285176ShowTrackInfoRunnable(Audio285176 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Removing dialog 3 and clearing the pending item and task marks the lookup as finished
        // before the fallback fields are filled.
        owner.removeDialog(3);
        owner.gettingTrackInfoItem = null;
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        // Stream data is always blank in this fallback.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        // Dialog 2 is opened last, after every field has been reset.
        owner.showDialog(2);
    }
}
