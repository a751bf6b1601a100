/*
 * Runnable that removes dialog 3, clears the owner's track info item and info task, then sets the
 * title and description from the item, empties artist, album, year and shoutcast, resets the
 * scroll position and shows dialog 2.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio320069ShowTrackInfoRunnable implements Runnable {
    final Audio320069 owner;
    final AudioItem item;

    Audio320069ShowTrackInfoRunnable(Audio320069 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audio320069.clearTrackInfoItem(this.owner);
        Audio320069.clearInfoTask(this.owner);
        this.owner.trackTitle = this.item.title;
        this.owner.trackArtist = "";
        this.owner.trackAlbum = "";
        this.owner.trackYear = "";
        this.owner.trackShoutcast = "";
        // Title and description always come from the item itself, so this path needs no loaded
        // track info.
        this.owner.trackDescription = this.item.description;
        Audio320069.resetTrackInfoScrollY(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
