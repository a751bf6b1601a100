/*
 * Hands downloaded metadata for one item to the static Audio318257.showTrackInfo, and keeps error
 * text only for codes -3 and -1.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio318257MetadataDownloadCallback implements MetadataTask.DownloadListener {
	
	final Audio318257 owner;
	
	final AudioItem item;
	
	Audio318257MetadataDownloadCallback(Audio318257 audio, AudioItem audioItem) {
		this.owner = audio;
		this.item = audioItem;
	}
	
	@Override
	public final void onMetadata(TrackMetadata result) {
		Audio318257.showTrackInfo(this.owner,this.item,result);
	}
	
	@Override
	public final void onError(String html, int code) {
		// Any other code leaves lastBadHtml unchanged.
		if ((code == -3) || (code == -1))
			this.owner.lastBadHtml = html;
	}
}
