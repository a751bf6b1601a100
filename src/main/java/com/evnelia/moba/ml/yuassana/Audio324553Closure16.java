package com.evnelia.moba.ml.yuassana;

final class Audio324553Closure16 implements MetadataTask.DownloadListener2 {
	final Audio324553 this$0;
	final AudioItem val$item;
	
	Audio324553Closure16(Audio324553 audio324553, AudioItem audioitem) {
		this$0 = audio324553;
		val$item = audioitem;
	}

	@Override
	public final void onMetadata(TrackMetadata trackmetadata) {
		Audio324553.access$3300(this$0, val$item, trackmetadata);
	}

	@Override
	public final void onError(String s, int i) {
		// Only error codes -3 and -1 keep the returned text as lastBadHtml; other codes are
		// ignored.
		if (i == -3 || i == -1)
			this$0.lastBadHtml = s;
	}
}
