/*
 * When run, closes dialog 3 on the Audio318293 activity and clears its getting-track-info item and
 * task. It then opens dialog 2 showing only the item's title and description.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio318293ShowTrackInfoRunnable implements Runnable {
    Audio318293ShowTrackInfoRunnable(Audio318293 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    final Audio318293 outer;
    private final AudioItem item;

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio318293.clearGettingTrackInfoItem(outer);
        Audio318293.clearTrackInfoTask(outer);
        outer.trackInfoTitle = item.title;
        // These fields are overwritten with empty strings so that no values from an earlier item
        // remain.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio318293.resetTrackInfoScrollY(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
