/*
 * Passes Audio325122's metadata download result, with the item the callback was built with, to
 * showTrackInfo; an error may only leave a record on the activity.
 */
package com.evnelia.moba.ml.yuassana;

final class Audio325122MetadataDownloadCallback implements MetadataTask.DownloadListener {
		
		final Audio325122 activity;
		final AudioItem item;
		
		Audio325122MetadataDownloadCallback(Audio325122 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}
		
		@Override
		public final void onMetadata(TrackMetadata downloadResult) {
			Audio325122.showTrackInfo(this.activity, this.item, downloadResult);
		}
		
		@Override
		public final void onError(String result, int statusCode) {
			// Codes -3 and -1 store result in lastBadHtml; every other code is ignored.
			if (statusCode == -3 || statusCode == -1)
				this.activity.lastBadHtml = result;
		}
	}
