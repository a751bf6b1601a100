package com.evnelia.moba.ml.yuassana;

final class Audio318259Closure17 implements TrackInfoCallback {
    final Audio318259 owner;
    final AudioItem item;

    Audio318259Closure17(Audio318259 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        Audio318259.access$5300(owner);
        owner.tagTitle = item.title;
        if (info != null) {
            owner.tagArtist = info.artist;
            owner.tagAlbum = info.album;
            owner.tagGenre = info.genre;
        } else {
            owner.tagArtist = "";
            owner.tagAlbum = "";
            owner.tagGenre = "";
        }
        owner.tagComment = "";
        owner.filePath = item.path;
        Audio318259.access$5100(owner);
        owner.showingTagEditor = true;
        Audio318259.access$5500(owner);
        owner.showDialog(2);
    }
}
