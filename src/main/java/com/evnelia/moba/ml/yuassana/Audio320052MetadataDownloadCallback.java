package com.evnelia.moba.ml.yuassana;

/**
 * Listener for one item's metadata download. A successful result goes to Audio320052.showTrackInfo
 * together with the item this listener was created for.
 */
final class Audio320052MetadataDownloadCallback implements MetadataTask.DownloadListener {
	final Audio320052 owner;
	final AudioItem item;
	
	Audio320052MetadataDownloadCallback(final Audio320052 owner, final AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(final TrackMetadata result) {
		Audio320052.showTrackInfo(owner, item, result);
	}
	
	@Override
	public final void onError(final String html, final int errorCode) {
		// Only codes -1 and -3 record the html in lastBadHtml; every other error code is ignored.
		switch (errorCode) {
			case -1 :
			case -3 :
				owner.lastBadHtml = html;
		}
	}
}
