/*
 * Receives the track info looked up for one item and shows it in the owner's dialog 2, after
 * closing dialog 3 and clearing the pending item; title and description always come from the item,
 * and artist, album and year come from the TrackInfo.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio320046TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio320046 owner;
    final AudioItem item;

    Audio320046TrackInfoLoadedCallback(Audio320046 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        Audio320046.clearPendingItem(owner);
        owner.infoTitle = item.title;
        // A null info still opens the dialog, with empty artist, album and year.
        if (info != null) {
            owner.infoArtist = info.artist;
            owner.infoAlbum = info.album;
            owner.infoYear = info.year;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        // TrackInfo has no shoutcast value, so this field is always blanked.
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        Audio320046.resetInfoScrollY(owner);
        owner.showingTrackInfo = true;
        Audio320046.clearPendingTask(owner);
        owner.showDialog(2);
    }
}
