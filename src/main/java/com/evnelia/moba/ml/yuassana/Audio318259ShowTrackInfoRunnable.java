package com.evnelia.moba.ml.yuassana;

/**
 * Opens the track info dialog for the item with only the title and description filled in; the other
 * fields are blank.
 */
final class Audio318259ShowTrackInfoRunnable implements Runnable {
    final Audio318259 owner;
    final AudioItem item;

    Audio318259ShowTrackInfoRunnable(Audio318259 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio318259.clearPendingItem(owner);
        Audio318259.clearInfoTask(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio318259.resetTrackInfoScrollY(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
