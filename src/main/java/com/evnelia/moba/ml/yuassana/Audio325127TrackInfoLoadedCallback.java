/*
 * Callback that turns a finished track-info lookup into the activity's info dialog. Title and
 * description come from the item, and artist, album and year come from the result. Dialog 3 is
 * removed, the pending item and task are cleared, shoutcast text is blanked and the scroll offset
 * reset before dialog 2 opens.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio325127TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio325127 activity;
    final AudioItem item;

    Audio325127TrackInfoLoadedCallback(Audio325127 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audio325127.clearPendingTrackItem(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        // A null result sets artist, album and year to empty strings, so values from an earlier
        // item never remain.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio325127.resetTrackInfoScrollY(this.activity);
        this.activity.showingTrackInfo = true;
        Audio325127.clearInfoTask(this.activity);
        this.activity.showDialog(2);
    }
}
