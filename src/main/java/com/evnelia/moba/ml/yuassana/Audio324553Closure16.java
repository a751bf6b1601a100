package com.evnelia.moba.ml.yuassana;

final class Audio324553Closure16 implements MetadataTask.DownloadListener2 {
	final Audio324553 this$0;
	final AudioItem val$item;
	
	Audio324553Closure16(Audio324553 activity, AudioItem item) {
		this$0 = activity;
		val$item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		Audio324553.showTrackInfo(this$0, val$item, metadata);
	}

	@Override
	public final void onError(String html, int code) {
		// Only error codes -3 and -1 keep the returned text as lastBadHtml; other codes are
		// ignored.
		if (code == -3 || code == -1)
			this$0.lastBadHtml = html;
	}
}
