package com.evnelia.moba.ml.yuassana;

final class Audio318257Closure17 implements TrackInfoListener {
	
	final Audio318257 owner;
	
	final AudioItem item;
	
	Audio318257Closure17(Audio318257 audio, AudioItem audioItem) {
		this.owner = audio;
		this.item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.owner.removeDialog(3);
		Audio318257.access$5300(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		// With no info the artist, album and year fields are set to empty strings, so no values
		// are left over from an earlier track.
		if (info != null) {
			this.owner.trackInfoArtist = info.artist;
			this.owner.trackInfoAlbum = info.album;
			this.owner.trackInfoYear = info.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		// Always blank here; only the title and description come from the item.
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		Audio318257.access$5100(this.owner);
		this.owner.showingTrackInfo = true;
		Audio318257.access$5500(this.owner);
		this.owner.showDialog(2);
	}
}
