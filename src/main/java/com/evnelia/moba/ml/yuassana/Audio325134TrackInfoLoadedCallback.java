/*
 * Shows loaded track info on its Audio325134 activity. It closes dialog 3 and clears the pending
 * item, takes the title and description from the item and the artist, album and year from the
 * info, then clears the task and opens dialog 2.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio325134TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio325134 activity;
    final AudioItem item;

    Audio325134TrackInfoLoadedCallback(Audio325134 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audio325134.clearPendingItem(this.activity);
        this.activity.infoTitle = this.item.title;
        // With a null trackInfo, artist, album and year become empty strings.
        if (trackInfo != null) {
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
            this.activity.infoYear = trackInfo.year;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoYear = "";
        }
        this.activity.infoShoutcast = "";
        this.activity.infoDescription = this.item.description;
        Audio325134.resetInfoScrollY(this.activity);
        this.activity.showingTrackInfo = true;
        Audio325134.clearTrackInfoTask(this.activity);
        this.activity.showDialog(2);
    }
}
