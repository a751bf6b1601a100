package com.evnelia.moba.ml.yuassana;

final class Audio318293Closure16 implements DownloadListener2.DownloadCallback {
	Audio318293Closure16(Audio318293 argOuter, AudioItem ai) {
		outer = argOuter;
		item = ai;
	}

	final Audio318293 outer;
	private final AudioItem item;

	@Override
	public final void onDownloaded(DownloadResult result) {
		// The result is passed to the outer object together with the item this callback was
		// created for.
		Audio318293.access$3300(outer, item, result);
	}

	@Override
	public final void onDownloadError(String title, int statusCode) {
		// Only status codes -3 and -1 record the title on the outer object; all other codes are
		// ignored.
		switch (statusCode) {
		case -3:
		case -1:
			outer.lastBadHtml = title;
			break;
		}
	}
}
