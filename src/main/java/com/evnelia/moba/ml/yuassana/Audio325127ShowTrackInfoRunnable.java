/*
 * Runnable that shows the track-info dialog for an item when no details were fetched. It removes
 * dialog 3, clears the activity's pending item and info task, and takes title and description from
 * the item with artist, album, year and shoutcast text blanked. It then resets the scroll offset,
 * marks the info as showing and opens dialog 2.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio325127ShowTrackInfoRunnable implements Runnable {
    final Audio325127 activity;
    final AudioItem item;

    Audio325127ShowTrackInfoRunnable(Audio325127 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio325127.clearPendingTrackItem(this.activity);
        Audio325127.clearInfoTask(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio325127.resetTrackInfoScrollY(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
