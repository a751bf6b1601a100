/*
 * Takes a TrackInfo result for an item and fills the activity's track info fields: artist, album
 * and year from the result, title and description from the item. It then clears the info task and
 * shows dialog 2.
 */
package com.evnelia.moba.ml.yuassana;

final class AudioActivityTrackInfoListener implements TrackInfoCallback {
    final Audio318262 activity;
    final AudioItem item;
    
    AudioActivityTrackInfoListener(Audio318262 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo track) {
        activity.removeDialog(3);
        
        Audio318262.clearPendingItem(activity);
        
        activity.trackInfoTitle = item.title;
        if (track != null) {
            activity.trackInfoArtist = track.artist;
            activity.trackInfoAlbum = track.album;
            activity.trackInfoYear = track.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
    
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        Audio318262.resetTrackInfoScrollY(activity);

        activity.showingTrackInfo = true;

        Audio318262.clearInfoTask(activity);
        
        activity.showDialog(2);
    }
}
