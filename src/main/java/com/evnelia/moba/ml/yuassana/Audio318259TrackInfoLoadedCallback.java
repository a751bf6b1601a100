package com.evnelia.moba.ml.yuassana;

final class Audio318259TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio318259 owner;
    final AudioItem item;

    Audio318259TrackInfoLoadedCallback(Audio318259 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        Audio318259.clearPendingItem(owner);
        owner.trackInfoTitle = item.title;
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio318259.resetTrackInfoScrollY(owner);
        owner.showingTrackInfo = true;
        Audio318259.clearInfoTask(owner);
        owner.showDialog(2);
    }
}
