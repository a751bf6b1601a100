package com.evnelia.moba.ml.yuassana;

/**
 * Opens the tag editor for the item with only the title and path filled in; the other tag fields
 * are blank.
 */
final class Audio318259Closure18 implements Runnable {
    final Audio318259 owner;
    final AudioItem item;

    Audio318259Closure18(Audio318259 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio318259.access$5300(owner);
        Audio318259.access$5500(owner);
        owner.tagTitle = item.title;
        owner.tagArtist = "";
        owner.tagAlbum = "";
        owner.tagGenre = "";
        owner.tagComment = "";
        owner.filePath = item.path;
        Audio318259.access$5100(owner);
        owner.showingTagEditor = true;
        owner.showDialog(2);
    }
}
