package com.evnelia.moba.ml.yuassana;

final class Audio320828Closure16 implements MetadataTask.DownloadListener2 {
	final AudioItem item;
	final Audio320828 activity;

	Audio320828Closure16(Audio320828 audio320828, AudioItem audioitem) {
		activity = audio320828;
		item = audioitem;
	}

	@Override
	public final void onMetadata(TrackMetadata trackmetadata) {
		Audio320828.access$3300(activity, item, trackmetadata);
	}

	@Override
	public final void onError(String url, int i) {
		switch (i)
		{
			case -3:
			case -1:
				activity.lastBadHtml = url;
				break;
		}

	}
}
