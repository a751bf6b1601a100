/*
 * Run as a Runnable, it closes dialog 3 and clears the activity's pending item and task. It resets
 * the info fields so only the item's title and description remain, rewinds the scroll and opens
 * dialog 2.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio325134ShowTrackInfoRunnable implements Runnable {
    final Audio325134 activity;
    final AudioItem item;

    Audio325134ShowTrackInfoRunnable(Audio325134 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio325134.clearPendingItem(this.activity);
        Audio325134.clearTrackInfoTask(this.activity);
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoYear = "";
        this.activity.infoShoutcast = "";
        this.activity.infoDescription = this.item.description;
        Audio325134.resetInfoScrollY(this.activity);
        // The flag is set before showDialog(2), so it already holds when the dialog appears.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
