/*
 * Runnable that closes dialog 3, drops the owner's pending item and task, fills the info fields
 * from the item alone and opens dialog 2.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio320046ShowTrackInfoRunnable implements Runnable {
    final Audio320046 owner;
    final AudioItem item;

    Audio320046ShowTrackInfoRunnable(Audio320046 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Fallback that opens the info dialog with only the title and description known.
        owner.removeDialog(3);
        Audio320046.clearPendingItem(owner);
        Audio320046.clearPendingTask(owner);
        owner.infoTitle = item.title;
        // Artist, album, year and shoutcast are set to empty strings so that values from an
        // earlier item do not remain.
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        Audio320046.resetInfoScrollY(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
